/*
 * Holds one directory-like listing as a LinkedList of ListItem entries and implements ItemProvider
 * over it, with selection state, three saved list positions and a menu of sort modes. Every read
 * or change of the list and the saved positions, and most selection updates, synchronize on the
 * items list itself; within this class that list is only cleared and refilled, never reassigned
 * after the constructor. Each instance registers itself in EntryCache at construction under a key
 * derived from its path. Selection is stored on the entries and mirrored in selectedCount, which
 * the check and remove methods keep in step, while many ItemProvider methods are empty defaults
 * returning false, 0, null or empty values.
 */
package net.renvivel.androxplorerpro.filelist;

import android.net.Uri;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.items.MenuEntry;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;

public abstract class AbstractFileList implements ItemProvider {

	/**
	 * Shared entry list and also the monitor every synchronized block here locks on; countItems
	 * allows for it being set to null from outside.
	 */
	public LinkedList<ListItem> items = null;

	protected String path = "";
	
	/**
	 * Set in the constructor from PathKey.fromPath and used as the EntryCache key and by
	 * getThumbnailCache; setKey changes it without registering again in EntryCache.
	 */
	protected long key = -1;
	
	protected long total = 0;
	
	/**
	 * Three saved list indices, one slot for each id 0 to 2; -1 means no saved position.
	 */
	protected int[] positions;
	
	protected boolean sorted = false;

	/**
	 * Number of selected entries, kept in step by the check, toggle and remove methods;
	 * setCheckedCount overwrites it directly.
	 */
	protected int selectedCount = 0;

	protected boolean reversed = false;
	
	/**
	 * Reported by getItemCount and separate from items.size(): changeItemCount and setItemCount
	 * change it, and setItems resets it to the list size.
	 */
	protected int itemCount = 0;

	protected boolean showHidden = false;

	protected String label = "";
	
	protected boolean active = false;

	protected boolean selecting = false;

	protected boolean refreshPending = false;

	protected boolean loading = false;

	protected int loadState = 0;

	protected long timestamp = 0;

	protected String iconTheme = "";

	protected boolean readOnly = false;

	/**
	 * Key of the entry chosen as selected, set by resolveLink from the item's path; -1 until then.
	 */
	protected long selectedUid = -1;

	protected int insertMode = 0;

	/**
	 * Registers the list in EntryCache from this base constructor, so the registration happens
	 * before any subclass constructor body runs.
	 */
	public AbstractFileList(String aPath) {
		this.items = new LinkedList<ListItem>();
		this.path = aPath;
		this.key = PathKey.fromPath(path);
		positions = new int[3];
		positions[2] = positions[1] = positions[0] = -1;
		EntryCache.add(this, key);
	}

	public int countItems() {
		// Guards against a null items field, which getCount would otherwise dereference.
		return (items == null)?0:this.getCount();
	}
	
	/**
	 * With aElimDuplicate, an entry whose name matches ignoring case is replaced in place and its
	 * index returned; otherwise the entry is appended and the new size returned. Example: with a,
	 * B, c, adding b returns 1 and keeps three entries, while adding d returns 4.
	 */
	public int addItem(ListItem aEntry, boolean aElimDuplicate) {
		synchronized (items) {
			if (aElimDuplicate) {
				int i = 0;
				for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
					ListItem temp = iterator.next();
					if (temp.getName().compareToIgnoreCase(aEntry.getName()) == 0) {
						// Returning right after the swap means the iterator is not used again
						// after the list changed, which would throw
						// ConcurrentModificationException.
						items.remove(i);
						items.add(i, aEntry);
						return i;
					}
					i++;
				}
			}
			items.add(aEntry);
		}
		return getCount();
	}

	public ItemProvider getParent() {
		// TODO Not Implemented
		return null;
	}

	public ItemProvider getChild(String aId) {
		// TODO Not Implemented
		return null;
	}

	public MenuEntry[] getMenuEntries(AppContext aContext) {
		List menuList = new ArrayList();
		// Without a current activity an empty array is returned, since the layout checks below
		// need one.
		AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) aContext.getCurrentActivity();
		if (activity == null)
			return (MenuEntry[]) menuList.toArray(new MenuEntry[0]);
		
		// the extra entries are only added where no other menu is reachable
		boolean titleBar = UiUtils.supportsActionBar() && ! UiUtils.isTablet(activity) && ! ViewConfiguration.get(activity).hasPermanentMenuKey();
		
		boolean dark = aContext.getSettings().isDarkTheme();

		String si;
		
		int pane = aContext.getFileManager().getActivePane();
		
		// One entry per sort mode 0 to 3; the active pane's current mode gets the select-all icon
		// and the others the deselect-all icon, each in a dark-theme variant.
		for ( int i = 0; i < 4; i++ ) {
			int drawable;
			if ( i == aContext.getSettings().getSortMode(pane) )
				drawable = (dark) ? R.drawable.ic_title_select_all_light : R.drawable.ic_title_select_all;
			else
				drawable = (dark) ? R.drawable.ic_title_deselect_all_light : R.drawable.ic_title_deselect_all;
			
			int menuid = getSortMenuId(i);
			
			// The context is cast to AndroXplorerApp here, so an AppContext of another type throws
			// ClassCastException.
			si = getSortLabel((AndroXplorerApp) aContext, i);
				
	        menuList.add(new MenuEntry(si,menuid,drawable));
		}
		
		if (titleBar) {
			si = aContext.getString(R.string.action_bar_views);
			menuList.add(new MenuEntry(si, R.id.menu_view, (dark) ? R.drawable.ic_action_view_light
					: R.drawable.ic_action_view));
			 
			si = aContext.getString(R.string.menu_bar_help);
			menuList.add(new MenuEntry(si, R.id.menu_help, (dark) ? R.drawable.ic_action_help_light
					: R.drawable.ic_action_help));
			 
			si = aContext.getString(R.string.menu_settings);
			menuList.add(new MenuEntry(si, R.id.menu_settings, (dark) ? R.drawable.ic_action_settings_light
					: R.drawable.ic_action_settings));
			 
			si = aContext.getString(R.string.menu_info);
			menuList.add(new MenuEntry(si, R.id.menu_about, (dark) ? R.drawable.ic_action_info_light
					: R.drawable.ic_action_info));
			 
		}
		 
		return (MenuEntry[]) menuList
				.toArray(new MenuEntry[0]);
	}
	
	/**
	 * Maps sort mode 0 to 3 to its label; any other index falls back to the name-sort label.
	 */
	protected String getSortLabel(AndroXplorerApp aContext, int index) {
		String si = "";
		switch (index) {
		case 0:
			si = aContext.getString(R.string.menu_sort_alpha);
			break;
		case 1:
			si = aContext.getString(R.string.menu_sort_date);
			break;
		case 2:
			si = aContext.getString(R.string.menu_sort_size);
			break;
		case 3:
			si = aContext.getString(R.string.menu_sort_type);
			break;
		default:
			si = aContext.getString(R.string.menu_sort_alpha);
			break;
		}
		return si;
	}
	
	/**
	 * Returns the radio id for sort mode 0 to 3, or 0 for any other index.
	 */
	protected int getSortMenuId(int index) {
		int menuid = 0;
		switch ( index ) {
		case 0 : menuid = R.id.radio_name; break;
		case 1 : menuid = R.id.radio_date; break;
		case 2 : menuid = R.id.radio_size; break;
		case 3 : menuid = R.id.radio_type; break;
		}
		return menuid;
	}

	public boolean canHandle(AppContext aContext) {
		// TODO Not Implemented
		return false;
	}

	public void prepare(AppContext aContext) {
		// TODO Not Implemented
		
	}

	public void release(AppContext aContext) {
		// TODO Not Implemented
		
	}

	public String buildPath(List aPath) {
		// TODO Not Implemented
		return "";
	}

	/**
	 * Flips the entry's selection and moves selectedCount by one to match; an out-of-range
	 * position does nothing, as getItem then returns null.
	 */
	public void toggleChecked(int aPos) {
		ListItem item = getItem(aPos);
		if (item != null) {
			boolean sel = item.isSelected();
			item.setSelected(!sel);
			if (!sel)
				selectedCount++;
			else
				selectedCount--;
		}
	}

	/**
	 * Adds a signed delta to itemCount, for example -2 after two entries go away; the list itself
	 * is untouched.
	 */
	public void changeItemCount(int aChangeIndex) {
		itemCount += aChangeIndex;
	}
	
	/**
	 * Sums getSize of non-directory entries only, whereas getTotalSize also counts directories; an
	 * empty list gives 0.
	 */
	public long getFilesSize() {
		long result = 0;
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem litem = iterator.next();
				if ( ! litem.isDirectory() )
					result+=litem.getSize();
			}
		}
		return result;
	}
	
	public long getTotalSize() {
		long result = 0;
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem litem = iterator.next();
				result+=litem.getSize();
			}
		}
		return result;
	}

	public long getTotal() {
		synchronized (items) {
			return total;
		}
	}

	public int getCount() {
		synchronized (items) {
			return items.size();
		}
	}

	public int getItemCount() {
		return itemCount;
	}

	/**
	 * Returns null for an index outside 0 to size-1 instead of throwing, unlike getItemAt; the
	 * nested lock on items is re-entered by the same thread.
	 */
	public ListItem getItem(int aId) {
		synchronized (items) {
			if ((aId >= 0) && (aId < items.size())) {
				return getItemAt(aId);
			}
			return null;
		}
	}

	public ListItem[] getItemArray() {
		synchronized (items) {
			return items.toArray(new ListItem[0]);
		}
	}

	public ListItem[] getItems() {
		return getItemArray();
	}

	/**
	 * Unlike getItem, an out-of-range index throws from LinkedList.set; the replaced entry is
	 * returned and selectedCount is not adjusted.
	 */
	public ListItem setItem(int aId, ListItem aItem) {
		ListItem value;
		synchronized (items) {
			value = items.set(aId, aItem);
		}
		return value;
	}

	/**
	 * Only a real change of state moves selectedCount, so setting an already selected entry to
	 * true leaves the count as it is.
	 */
	public void setChecked(int aId, boolean aChoiced) {
		synchronized (items) {
			ListItem item = getItem(aId);
			if (item != null) {
				boolean sel = item.isSelected();
				item.setSelected(aChoiced);
				if (!sel && aChoiced)
					selectedCount++;
				else if (sel && !aChoiced)
					selectedCount--;
			}
		}
	}

	/**
	 * aId must be 0, 1 or 2, the length of positions; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getPosition(int aId) {
		synchronized (items) {
			return positions[aId];
		}
	}

	public void setPosition(int aId, int aValue) {
		synchronized (items) {
			positions[aId] = aValue;
		}
	}

	/**
	 * Stores the last index whose entry equals aItem; if the entry is absent the slot keeps its
	 * old value.
	 */
	public void setPositionOf(int aId, ListItem aItem) {
		synchronized (items) {
			int realId = items.lastIndexOf(aItem);
			if (realId != -1)
				positions[aId] = realId;
		}

	}

	/**
	 * A successful removal clears all three saved positions, since indices after the removed entry
	 * shift down by one.
	 */
	public void removeItem(ListItem aItem) {
		synchronized (items) {
			if (items.remove(aItem)) {
				positions[2] = positions[1] = positions[0] = -1;
				if (aItem.isSelected())
					selectedCount--;
			}
		}
	}

	public void setCheckedCount(int aPos) {
		this.selectedCount = aPos;
	}

	public int getCheckedCount() {
		return selectedCount;
	}

	/**
	 * Selects every entry and sets the count to the list size, whatever it was before.
	 */
	public void checkAll() {
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem litem = iterator.next();
				litem.setSelected(true);
			}
			selectedCount = items.size();
		}
	}

	public void uncheckAll() {
		synchronized (items) {
			selectedCount = 0;
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem litem = iterator.next();
				litem.setSelected(false);
			}
		}

	}

	/**
	 * Each flip moves selectedCount by one, so 2 selected of 5 becomes 3 selected.
	 */
	public void invertChecked() {
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem litem = iterator.next();
				boolean sel = litem.isSelected();
				if (sel)
					selectedCount--;
				else
					selectedCount++;
				litem.setSelected(!sel);
			}
		}

	}

	public void setKey(long aKey) {
		this.key = aKey;
	}

	public long getKey() {
		return key;
	}

	/**
	 * The hash follows the current entries, so it changes whenever entries are added, removed or
	 * reordered.
	 */
	public int hashCode() {
		synchronized (items) {
			return items.hashCode();
		}
	}

	/**
	 * The position counts every entry, null ones too, so the result is a real list index; -1 when
	 * nothing is selected.
	 */
	public int getFirstCheckedIndex() {
		int pos = 0;
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem item = iterator.next();
				if (item != null) {
					if (item.isSelected())
						return pos;
				}
				pos++;
			}
		}
		return -1;
	}

	public ListItem getFirstChecked() {
		synchronized (items) {
			int pos = 0;
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem item = iterator.next();
				if (item != null) {
					if (item.isSelected())
						return item;
				} else
					continue;
				pos++;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty array when no entry is selected, so callers must test for
	 * null.
	 */
	public ListItem[] getCheckedItems() {
		List selectedItems = new ArrayList();
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem item = iterator.next();
				if (item.isSelected())
					selectedItems.add(item);
			}
		}
		if (selectedItems.size() == 0)
			return null;
		return (ListItem[]) selectedItems.toArray(new ListItem[0]);
	}

	public void setReversed(boolean aReverse) {
		this.reversed = aReverse;
	}

	public boolean isReversed() {
		return this.reversed;
	}

	/**
	 * Throws IndexOutOfBoundsException for a bad index; getItem adds a range check around it.
	 */
	public ListItem getItemAt(int index) {
		synchronized (items) {
			return items.get(index);
		}
	}

	public void setShowHidden(boolean aShowHidden) {
		this.showHidden = aShowHidden;
	}
	
	public boolean isShowHidden() {
		return this.showHidden;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(String aLabel) {
		this.label = aLabel;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean aActive) {
		this.active = aActive;
	}

	public void setSelecting(boolean aSel) {
		this.selecting  = aSel;
	}

	public void applyToken(String aToken, AppContext aContext) {
		// TODO Not Implemented

	}

	public String getPath() {
		return path;
	}

	public void setPath(String aPath) {
		this.path = aPath;
	}

	public String getParentPath() {
		// For a path with no parent, such as "/", the empty string is returned.
		// The fixed pages ("ax://...") have none either: back from them goes to the home list.
		if (path.startsWith("ax://"))
			return "";
		File pathFile = new File(path,"");
		// Example: "/sdcard/Music" gives "/sdcard".
		File parentFile = pathFile.getParentFile();
		return (parentFile != null)?parentFile.getPath():"";
	}
	
	public void addSorted(ListItem aLocalL, AppContext aContext, int aPanelId) {
		// Adds or replaces first, then sorts the items in place under the lock.
		addItem(aLocalL, true);
		// Sort mode and direction come from the settings of the given panel, so the order follows
		// that pane's current choice.
		int sortfactor = aContext.getSettings().getSortMode(aPanelId);
		boolean revert = aContext.getSettings().isSortDescending(aPanelId);
		ItemComparator c = new ItemComparator(sortfactor, revert);
		synchronized (items) {			
			ListItem[] array = getItemArray();
			Arrays.sort(array,c);
			List list = Arrays.asList(array);
			// Clearing and refilling keeps the same LinkedList object, so every other block that
			// locks on items still shares one monitor.
			items.clear();
			items.addAll(list);
		}
	}

	public void setValue(AppContext aContext, String value) {
		// TODO Not Implemented
		
	}

	/**
	 * Same in-place sort as addSorted but with a caller-given mode and direction; aContext is not
	 * read.
	 */
	public void sort(AppContext aContext, int sortfactor, boolean revert) {
		synchronized (items) {
			ListItem[] array = new ListItem[items.size()];
			items.toArray(array);
			
			Arrays.sort(array,new ItemComparator(sortfactor, revert));
			
			List list = Arrays.asList(array);
			
			items.clear();
			items.addAll(list);
		}
	}

	/**
	 * Removes only the first entry whose name matches ignoring case; the break is needed because
	 * the iterator may not be used after items.remove has changed the list.
	 */
	public void removeByName(String value) {
		synchronized (items) {
			for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
				ListItem litem = iterator.next();
				if ( litem.getName().compareToIgnoreCase(value) == 0 ) {
					items.remove(litem);
					positions[2] = positions[1] = positions[0] = -1;
					if (litem.isSelected())
						selectedCount--;
					break;
				}
			}
		}
	}

	public String getTitle() {
		return "";
	}

	public String getTitle(AppContext aContext) {
		return getTitle();
	}

	public void setItems(ListItem[] aItems) {
		// A null array keeps the current items and count.
		if (aItems != null) {
			synchronized (items) {
				items.clear();
				items.addAll(Arrays.asList(aItems));
				// itemCount follows the new list size, while selectedCount is left as it was.
				itemCount = items.size();
			}
		}
	}

	public void setItemCount(int aCount) {
		itemCount = aCount;
	}

	public void updateItem(int aPanelId, ListItem aItem) {
		// Replaces the item of the same name (or adds it) and remembers it as the pane's position.
		addItem(aItem, true);
		// aPanelId doubles as the positions slot, so it must be 0 to 2.
		setPositionOf(aPanelId, aItem);
	}

	public void resolveLink(ListItem aItem, boolean aSelect) {
		// The link entry takes the place of the item of the same name; aSelect remembers it as the
		// selected one.
		addItem(aItem, true);
		if (aSelect)
			setSelectedUid(PathKey.fromPath(aItem.getPath()));
	}

	/**
	 * Counts non-directory entries under one lock; getDirectoryCount subtracts this from getCount,
	 * so 10 entries with 7 files give 3 folders.
	 */
	public int getFileCount() {
		int result = 0;
		synchronized (items) {
			for (ListItem litem : items)
				if (!litem.isDirectory())
					result++;
		}
		return result;
	}

	public int getDirectoryCount() {
		return getCount() - getFileCount();
	}

	/**
	 * Largest last-modified value across the entries, or 0 for an empty list.
	 */
	public long getLatestModified() {
		long result = 0;
		synchronized (items) {
			for (ListItem litem : items)
				result = Math.max(result, litem.getLastModified());
		}
		return result;
	}

	public void setSelectedUid(long aUid) {
		this.selectedUid = aUid;
	}

	public void setInsertMode(int aMode) {
		this.insertMode = aMode;
	}

	public void setFolderId(long aId) {
	}

	public MenuEntry[] getMenuItems(AppContext aContext) {
		return getMenuEntries(aContext);
	}

	public NavigationItem[] getNavigationItems(AppContext aContext) {
		return new NavigationItem[0];
	}

	public void refresh(AppContext aContext) {
	}

	public boolean refreshNeeded() {
		return refreshPending;
	}

	/**
	 * This and the task and file operations that follow are defaults that do nothing and report
	 * false, 0 or null.
	 */
	public boolean startTask(AppContext aContext, boolean aSkipCheck) {
		return false;
	}

	public void cancelTask(AppContext aContext) {
	}

	public int startMove(AppContext aContext, boolean aSkipCheck) {
		return 0;
	}

	public int startCompress(AppContext aContext, boolean aSkipCheck) {
		return 0;
	}

	public void runCompressTask(AppContext aContext) {
	}

	public int startDelete(AppContext aContext, boolean aSkipCheck) {
		return 0;
	}

	public boolean startById(long aId) {
		return false;
	}

	public void rename(AppContext aContext, String aName) {
	}

	public void createFolder(String aName, AppContext aContext) {
	}

	public String buildClipMimeType(List<Uri> aUris) {
		return null;
	}

	public boolean isExtractable(AppContext aContext) {
		return false;
	}

	public boolean isSupported(AppContext aContext) {
		return true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean aReadOnly) {
		this.readOnly = aReadOnly;
	}

	public void onDestroy() {
	}

	public void setLoading(boolean aLoading) {
		this.loading = aLoading;
		// Each finished load counts; 0 means the list was never loaded.
		if (!aLoading)
			loadState++;
	}

	public int getLoadState() {
		return loadState;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long aTime) {
		this.timestamp = aTime;
	}

	public String getIconTheme() {
		return iconTheme;
	}

	public void setIconTheme(String aTheme) {
		this.iconTheme = aTheme;
	}

	/**
	 * Returns the same key used for EntryCache at construction, unless setKey has changed it.
	 */
	public long getThumbnailCache() {
		return key;
	}
}
