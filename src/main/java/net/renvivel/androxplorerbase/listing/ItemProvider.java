/*
 * Declares the operations a page answers to, with no implementation of its own: adding, reading,
 * replacing and removing ListItem entries, counting and sizing them, keeping a checked subset with
 * whole-list check, uncheck and invert, holding path, label and display flags, sorting, and
 * starting or cancelling tasks. Methods that need the application take an AppContext, which
 * reaches strings, settings, the pane controller and the current activity; that activity may be
 * null. Whether an int argument is an id or a position, and any required order of calls, is left
 * to the implementing class.
 */
package net.renvivel.androxplorerbase.listing;

import android.net.Uri;

import java.util.List;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.items.MenuEntry;

/**
 * A page of the file manager: the items of one path, their selection and the operations a pane
 * runs on them. AbstractFileList implements it.
 */
public interface ItemProvider {

	int addItem(ListItem aEntry, boolean aElimDuplicate);

	void addSorted(ListItem aItem, AppContext aContext, int aPanelId);

	int countItems();

	int getCount();

	int getItemCount();

	void setItemCount(int aCount);

	void changeItemCount(int aChangeIndex);

	ListItem getItem(int aId);

	ListItem getItemAt(int index);

	ListItem[] getItemArray();

	ListItem[] getItems();

	void setItems(ListItem[] aItems);

	ListItem setItem(int aId, ListItem aItem);

	void updateItem(int aPanelId, ListItem aItem);

	void resolveLink(ListItem aItem, boolean aSelect);

	void removeItem(ListItem aItem);

	void removeByName(String aName);

	long getFilesSize();

	long getTotalSize();

	long getTotal();

	int getFileCount();

	int getDirectoryCount();

	long getLatestModified();

	void toggleChecked(int aPos);

	void setChecked(int aId, boolean aChecked);

	void setCheckedCount(int aCount);

	int getCheckedCount();

	void checkAll();

	void uncheckAll();

	void invertChecked();

	int getFirstCheckedIndex();

	ListItem getFirstChecked();

	ListItem[] getCheckedItems();

	int getPosition(int aId);

	void setPosition(int aId, int aValue);

	void setPositionOf(int aId, ListItem aItem);

	void setSelectedUid(long aUid);

	void setInsertMode(int aMode);

	void setKey(long aKey);

	long getKey();

	void setFolderId(long aId);

	String getPath();

	void setPath(String aPath);

	String getParentPath();

	void setReversed(boolean aReverse);

	boolean isReversed();

	void setShowHidden(boolean aShowHidden);

	boolean isShowHidden();

	String getLabel();

	void setLabel(String aLabel);

	boolean isActive();

	void setActive(boolean aActive);

	void setSelecting(boolean aSel);

	String getTitle();

	String getTitle(AppContext aContext);

	ItemProvider getParent();

	ItemProvider getChild(String aId);

	/**
	 * MenuEntry holds only a title, a menu id and an icon resource, so each returned entry is
	 * described by those three values; AppContext offers getString for resolving titles.
	 */
	MenuEntry[] getMenuEntries(AppContext aContext);

	MenuEntry[] getMenuItems(AppContext aContext);

	/**
	 * Each NavigationItem exposes a public path; FolderItem adds a virtual flag to it.
	 */
	NavigationItem[] getNavigationItems(AppContext aContext);

	boolean canHandle(AppContext aContext);

	void prepare(AppContext aContext);

	void release(AppContext aContext);

	/**
	 * The list is raw, so the type of its elements is not checked at compile time.
	 */
	String buildPath(List aPath);

	void applyToken(String aToken, AppContext aContext);

	void setValue(AppContext aContext, String value);

	void sort(AppContext aContext, int sortfactor, boolean revert);

	void refresh(AppContext aContext);

	boolean refreshNeeded();

	/**
	 * Unlike startMove, startCompress and startDelete, which return an int, this one reports a
	 * boolean.
	 */
	boolean startTask(AppContext aContext, boolean aSkipCheck);

	void cancelTask(AppContext aContext);

	int startMove(AppContext aContext, boolean aSkipCheck);

	int startCompress(AppContext aContext, boolean aSkipCheck);

	void runCompressTask(AppContext aContext);

	int startDelete(AppContext aContext, boolean aSkipCheck);

	boolean startById(long aId);

	void rename(AppContext aContext, String aName);

	void createFolder(String aName, AppContext aContext);

	String buildClipMimeType(List<Uri> aUris);

	boolean isExtractable(AppContext aContext);

	boolean isSupported(AppContext aContext);

	boolean isReadOnly();

	void setReadOnly(boolean aReadOnly);

	void onDestroy();

	void setLoading(boolean aLoading);

	int getLoadState();

	long getTimestamp();

	void setTimestamp(long aTime);

	String getIconTheme();

	void setIconTheme(String aTheme);

	long getThumbnailCache();
}
