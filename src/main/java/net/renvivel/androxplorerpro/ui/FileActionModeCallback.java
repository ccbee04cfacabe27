/*
 * Builds and maintains the contextual action bar shown while list items are selected. Each time
 * the mode is prepared, onPrepareActionMode clears the menu and picks one builder by the current
 * page's type. The builder adds the actions that page supports and sets their first visibility
 * from the checked count, the page's read-only flag and any pending task held by the file manager.
 * Later, onItemsChanged stores the new count and runs the matching update method, which only
 * toggles items the builder already added, found by id. onCreateActionMode must run before any
 * update, because it stores the menu those methods read, and clicks are forwarded to the home
 * activity.
 */
package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.filelist.FolderOperations;
import net.renvivel.androxplorerpro.filelist.LocalFilePage;
import net.renvivel.androxplorerpro.filelist.SearchFileList;
import net.renvivel.androxplorerpro.filelist.RemotePage;
import net.renvivel.androxplorerpro.filelist.ProcessPage;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.filelist.TrashPage;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.progress.AXProgressArchiveExtract;
import net.renvivel.androxplorerpro.progress.ProgressCompress;
import net.renvivel.androxplorerpro.progress.CopyProgress;
import net.renvivel.androxplorerpro.progress.ProgressCreate;
import net.renvivel.androxplorerpro.progress.ProgressDownload;
import net.renvivel.androxplorerpro.progress.MoveProgress;
import net.renvivel.androxplorerpro.progress.RenameProgress;
import net.renvivel.androxplorerpro.progress.ProgressUpload;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;

/**
 * Keeps two pieces of state across callbacks: the menu handed over at creation and the last known
 * selection count. Every update method reads both.
 */
public class FileActionModeCallback implements ActionMode.Callback {
	/**
	 * Selects the light drawable variants. It is set only in the constructor from the dark-theme
	 * setting, so a theme change made after this object is built is not picked up.
	 */
	private boolean useLightIcons = false;
	private Activity activity;
	private AndroXplorerApp app;
	/**
	 * Null until onCreateActionMode runs. The update methods call findItem on it without a check,
	 * so onItemsChanged or any public update method called before the mode is created throws a
	 * NullPointerException.
	 */
	private Menu menu;
	/**
	 * Written by each builder from provider.getCheckedCount() and by onItemsChanged from its
	 * argument. Builders and updaters compare it with 1 for single-item actions such as Rename and
	 * Properties, and with 0 for actions that need any selection.
	 */
	private int selectedCount;

	/**
	 * The activity is cast to AndroXplorerHomeActivity on every click and when the mode is
	 * destroyed, so it must be of that type.
	 */
	public FileActionModeCallback(Activity activity) {
		this.activity = activity;
		// The application context must be an AndroXplorerApp or this cast throws. The app is later
		// the source of the settings, the current page and the pending task.
		this.app = (AndroXplorerApp) this.activity.getApplicationContext();
		useLightIcons = app.getSettings().isDarkTheme();
	}

	/**
	 * Adds Select all, Deselect all and Invert selection as overflow-only items with orders 7, 8
	 * and 9, so they sort after the page actions, which use orders 0 to 7.
	 */
	private void addSelectionItems(ActionMode mode, Menu menu) {
		MenuItem item;
		item = menu.add(0, R.id.actionbar_compat_select_all, 7, R.string.menu_select_all);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = menu.add(0, R.id.actionbar_compat_deselect_all, 8, R.string.menu_deselect_all);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = menu.add(0, R.id.actionbar_compat_invert_select, 9, R.string.menu_invert_select);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * The storage page gets New and Delete pinned to the bar, and Properties only for exactly one
	 * selection. updateStorageItems later forces New visible and shows Delete only while something
	 * is selected.
	 */
	private boolean buildStorageMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		MenuItem item;
		selectedCount = provider.getCheckedCount();

		item = menu.add(0, R.id.actionbar_compat_new, 0, R.string.menu_bar_new);
		item.setIcon(R.drawable.ic_action_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item = menu.add(0, R.id.actionbar_compat_delete, 1, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		// On a tablet Properties is always in the bar. On a phone it goes there only if there is
		// room and otherwise falls to the overflow. The same tablet test recurs for Rename, Share
		// and Properties in the other builders.
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Menu for ProcessPage, with no New, Cut or Paste items. The Market item shares the
	 * single-selection rule of Properties.
	 */
	private boolean buildProcessMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		MenuItem item;
		selectedCount = provider.getCheckedCount();

		item = menu.add(0, R.id.actionbar_compat_delete, 1, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_copy, 2, R.string.action_bar_copy_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_properties, 3, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(selectedCount == 1);

		item = menu.add(0, R.id.actionbar_compat_market, 4, R.string.action_bar_market_simple);
		item.setIcon(R.drawable.ic_action_market);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(selectedCount == 1);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Menu for SearchFileList. Only the current item decides whether Share is shown, whatever the
	 * selection count.
	 */
	private boolean buildSearchMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		// getFirstChecked can return null when nothing is checked. The directory flag then
		// defaults to false, so Share starts visible.
		MenuItem item;
		ListItem curItem = provider.getFirstChecked();
		boolean isDirectory = curItem != null ? curItem.isDirectory() : false;
		selectedCount = provider.getCheckedCount();

		item = menu.add(0, R.id.actionbar_compat_delete, 1, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// With zero selected, Delete, Copy, Cut and Shortcuts start hidden. updateSearchItems
		// reapplies the rule as selectedCount > 0, which is the same test for a non-negative
		// count.
		item.setVisible(selectedCount >= 1);

		item = menu.add(0, R.id.actionbar_compat_copy, 2, R.string.action_bar_copy_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(selectedCount >= 1);

		item = menu.add(0, R.id.actionbar_compat_cut, 3, R.string.action_bar_cut_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(selectedCount >= 1);

		item = menu.add(0, R.id.actionbar_compat_shortcuts, 4, R.string.menu_shortcuts);
		item.setIcon(useLightIcons ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(selectedCount >= 1);

		item = menu.add(0, R.id.actionbar_compat_properties, 5, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		item.setVisible(selectedCount == 1);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		item = menu.add(0, R.id.actionbar_compat_share, 6, R.string.action_bar_share_simple);
		item.setTitle(R.string.action_bar_share_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_share_light : R.drawable.ic_action_share);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// updateSearchItems later applies the count-based rule. For example, 2 selected items
		// show Share even when the current item is a folder.
		item.setVisible(!isDirectory);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Menu for TrashPage. Properties gets no selection-count rule here, and updateTrashItems
	 * applies it on the first selection change.
	 */
	private boolean buildTrashMenu(ActionMode mode, Menu menu, ItemProvider provider) {

		MenuItem item;
		selectedCount = provider.getCheckedCount();

		item = menu.add(0, R.id.actionbar_compat_delete, 0, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Restore is added only by this builder, so onActionItemClicked reaches onRestore only
		// from a trash page. It is the only trash action shown with its text beside the icon.
		item = menu.add(0, R.id.actionbar_compat_restore, 1, R.string.action_bar_restore);
		item.setIcon(useLightIcons ? R.drawable.ic_action_restore_light : R.drawable.ic_action_restore);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item = menu.add(0, R.id.actionbar_compat_cut, 2, R.string.action_bar_cut_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Paste depends on the kind of pending task. A copy or move task shows it and any other
	 * recognised kind hides it. For example, a pending CopyProgress shows Paste and a pending
	 * ProgressCreate hides it. Delete, Copy and Cut are always added, and Rename and Properties
	 * need exactly one selection.
	 */
	private boolean buildDatabaseMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		boolean hasTask = false;
		MenuItem item;
		// getPendingTask gives null when nothing is pending. hasTask then stays false and Paste is
		// added hidden.
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null) {
			hasTask = true;
		}
		selectedCount = provider.getCheckedCount();
		if (hasTask) {
			// The holder's item is resolved through ProgressRegistry, and the runtime type of the
			// result decides the task kind below.
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			// If ProgressRegistry.find returns null, hasTask stays true, so a pending task that cannot be
			// converted still shows Paste.
			if (pgItem instanceof CopyProgress || pgItem instanceof MoveProgress) {
				hasTask = true;
			} else if (pgItem != null) {
				hasTask = false;
			}
		}

		item = menu.add(0, R.id.actionbar_compat_paste, 1, R.string.action_bar_paste_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(hasTask);

		item = menu.add(0, R.id.actionbar_compat_delete, 2, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_copy, 3, R.string.action_bar_copy_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_cut, 4, R.string.action_bar_cut_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_rename, 6, R.string.action_bar_rename_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Paste is shown only for a pending upload or download whose source DateFormatter.isProtected
	 * reports as false. A ProgressCreate, any other kind or an unresolved task hides it. A
	 * read-only archive hides Paste in every case and also omits Paste, Delete and Rename. Copy
	 * and Properties are added whatever the read-only flag.
	 */
	private boolean buildArchiveMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		boolean hasTask = false;
		MenuItem item;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		boolean isProtected = provider.isReadOnly();
		if (taskState != null) {
			hasTask = true;
		}
		selectedCount = provider.getCheckedCount();

		if (hasTask) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			// ProgressCreate is tested first, but the final else also clears hasTask. As a result,
			// every kind other than upload or download ends false; for example, a pending
			// MoveProgress hides Paste.
			if (pgItem instanceof ProgressCreate)
				hasTask = false;
			else if (pgItem != null && (pgItem instanceof ProgressUpload || pgItem instanceof ProgressDownload)) {
				// A true result for the task's source hides Paste. For example, a download from a
				// source this check reports as protected leaves hasTask false.
				if (DateFormatter.isProtected(pgItem.getSource()))
					hasTask = false;
				else
					hasTask = true;
			} else
				hasTask = false;
		}
		// Read-only overrides the task result, so even an eligible upload ends with hasTask false.
		// updateArchiveItems applies the same override on each selection change.
		if (isProtected) {
			hasTask = false;
		}

		if (!isProtected) {
			item = menu.add(0, R.id.actionbar_compat_paste, 1, R.string.action_bar_paste_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setVisible(hasTask);

			item = menu.add(0, R.id.actionbar_compat_delete, 2, R.string.action_bar_delete_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		item = menu.add(0, R.id.actionbar_compat_copy, 3, R.string.action_bar_copy_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (!isProtected) {
			item = menu.add(0, R.id.actionbar_compat_rename, 6, R.string.action_bar_rename_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename);
			if (UiUtils.isTablet(activity))
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setVisible(selectedCount == 1);
		}

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Paste is shown only for a pending upload, download, rename or compress task. An unresolved
	 * task hides it here, unlike buildDatabaseMenu. On a read-only provider, only Properties and,
	 * for a LocalFilePage, chmod are added.
	 */
	private boolean buildLocalFileMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		boolean hasTask = false;
		MenuItem item;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		boolean isProtected = provider.isReadOnly();
		if (taskState != null) {
			hasTask = true;
		}
		selectedCount = provider.getCheckedCount();

		if (hasTask && taskState != null) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			// Example: a pending RenameProgress keeps hasTask true, while a pending CopyProgress
			// or an item ProgressRegistry cannot resolve sets it false.
			if (pgItem != null && (pgItem instanceof ProgressUpload || pgItem instanceof ProgressDownload || pgItem instanceof RenameProgress || pgItem instanceof ProgressCompress))
				hasTask = true;
			else
				hasTask = false;
		}

		provider.getFirstChecked();
		if (!isProtected) {
			item = menu.add(0, R.id.actionbar_compat_new, 0, R.string.menu_bar_new);
			item.setIcon(useLightIcons ? R.drawable.ic_action_add_light : R.drawable.ic_action_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			item = menu.add(0, R.id.actionbar_compat_paste, 1, R.string.action_bar_paste_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setVisible(hasTask);

			item = menu.add(0, R.id.actionbar_compat_delete, 2, R.string.action_bar_delete_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.add(0, R.id.actionbar_compat_copy, 3, R.string.action_bar_copy_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.add(0, R.id.actionbar_compat_cut, 4, R.string.action_bar_cut_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.add(0, R.id.actionbar_compat_shortcuts, 5, R.string.menu_shortcuts);
			item.setIcon(useLightIcons ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.add(0, R.id.actionbar_compat_rename, 6, R.string.action_bar_rename_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename);
			if (UiUtils.isTablet(activity))
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setVisible(selectedCount == 1);

			// Share gets no visibility rule here. updateLocalFileItems hides it for a single selected
			// folder.
			item = menu.add(0, R.id.actionbar_compat_share, 7, R.string.action_bar_share_simple);
			item.setTitle(R.string.action_bar_share_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_share_light : R.drawable.ic_action_share);
			if (UiUtils.isTablet(activity))
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		}

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		// Chmod sits in group 1 and never shows as an action, so it always lands in the overflow.
		// It is added only when the provider is a LocalFilePage, even a read-only one.
		if (provider instanceof LocalFilePage) {
			item = menu.add(1, R.id.actionbar_compat_chmod, 6, R.string.menu_chmod);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setVisible(selectedCount == 1);
		}

		// A read-only page gets no Select all, Deselect all or Invert selection entries.
		if (!isProtected)
			addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Any pending task shows Paste, except an archive extract whose source archive page is missing
	 * from EntryCache or has no archive root. Copy and Share depend on provider.isSupported(app),
	 * and the other editing actions depend on the page not being read-only.
	 */
	private boolean buildFolderMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		boolean hasTask = false;
		MenuItem item;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		boolean isProtected = provider.isReadOnly();
		if (taskState != null) {
			hasTask = true;
		}
		selectedCount = provider.getCheckedCount();

		if (hasTask && taskState != null) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			if (pgItem != null && pgItem instanceof AXProgressArchiveExtract) {
				// The extract's source path is turned into a PathKey and looked up in EntryCache.
				// The result is cast to ArchivePage, so any cached entry for that key must be an
				// archive page.
				ItemProvider sourceProvider = EntryCache.get(PathKey.fromPath(pgItem.getSource()));
				if (sourceProvider == null || ((ArchivePage) sourceProvider).getArchiveRoot() == null)
					hasTask = false;
			}
		}

		ListItem curItem = provider.getFirstChecked();
		// archiveEntries is a 0/1 flag: 1 when ArchiveUtils.countEntries for the first checked
		// item's path returns a positive count. For example, a count of 12 gives 1, while a count
		// of 0 or no checked item gives 0.
		int archiveEntries = 0;
		if (curItem != null)
			archiveEntries = ArchiveUtils.countEntries(curItem.getPath(), "") > 0 ? 1 : 0;

		if (!isProtected) {
			item = menu.add(0, R.id.actionbar_compat_new, 0, R.string.menu_bar_new);
			item.setIcon(useLightIcons ? R.drawable.ic_action_add_light : R.drawable.ic_action_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			// Extract shares order 0 with New. It is visible only for a single selected item with
			// archive entries on a page that is not a LocalFilePage, and updateFolderItems applies
			// the same test.
			item = menu.add(0, R.id.actionbar_compat_extract, 0, R.string.menu_extract);
			item.setIcon(useLightIcons ? R.drawable.ic_action_extract_light : R.drawable.ic_action_extract);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item.setVisible(selectedCount == 1 && archiveEntries != 0 && !(provider instanceof LocalFilePage));

			item = menu.add(0, R.id.actionbar_compat_paste, 1, R.string.action_bar_paste_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setVisible(hasTask);

			item = menu.add(0, R.id.actionbar_compat_delete, 2, R.string.action_bar_delete_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// Copy and Share are added even on a read-only page, as long as the provider reports
		// itself supported for this app.
		if (provider.isSupported(app)) {
			item = menu.add(0, R.id.actionbar_compat_copy, 3, R.string.action_bar_copy_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (!isProtected) {
			item = menu.add(0, R.id.actionbar_compat_cut, 4, R.string.action_bar_cut_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.add(0, R.id.actionbar_compat_shortcuts, 5, R.string.menu_shortcuts);
			item.setIcon(useLightIcons ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.add(0, R.id.actionbar_compat_rename, 6, R.string.action_bar_rename_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename);
			if (UiUtils.isTablet(activity))
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setVisible(selectedCount == 1);
		}

		if (provider.isSupported(app)) {
			item = menu.add(0, R.id.actionbar_compat_share, 7, R.string.action_bar_share_simple);
			item.setTitle(R.string.action_bar_share_simple);
			item.setIcon(useLightIcons ? R.drawable.ic_action_share_light : R.drawable.ic_action_share);
			if (UiUtils.isTablet(activity))
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		if (provider instanceof LocalFilePage) {
			item = menu.add(1, R.id.actionbar_compat_chmod, 6, R.string.menu_chmod);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setVisible(selectedCount == 1);
		}
		// Selection items are left out only when the page is both read-only and unsupported. A
		// read-only but supported page still gets them.
		if (!isProtected || provider.isSupported(app))
			addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Reapplies the shortcuts rules: Properties for one selected item, and Delete for any
	 * selection. The null checks let it run harmlessly against menus that lack these ids.
	 */
	private void updateShortcutsItems() {
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);
		item = menu.findItem(R.id.actionbar_compat_delete);
		if (item != null)
			item.setVisible(selectedCount > 0);
	}

	/**
	 * Paste is shown for any pending task, whatever its kind. Rename needs exactly one selection,
	 * and Properties also needs the first checked item not to be a folder.
	 */
	private boolean buildRemoteMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		MenuItem item;
		boolean hasTask = false;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null) {
			hasTask = true;
		}
		selectedCount = provider.getCheckedCount();
		ListItem curItem = provider.getFirstChecked();
		boolean isDirectory = curItem != null ? curItem.isDirectory() : false;

		if (curItem != null) {
			isDirectory = curItem.isDirectory();
		}

		item = menu.add(0, R.id.actionbar_compat_new, 0, R.string.menu_bar_new);
		item.setIcon(useLightIcons ? R.drawable.ic_action_add_light : R.drawable.ic_action_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item = menu.add(0, R.id.actionbar_compat_paste, 0, R.string.action_bar_paste_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(hasTask);

		item = menu.add(0, R.id.actionbar_compat_delete, 1, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_copy, 2, R.string.action_bar_copy_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_cut, 3, R.string.action_bar_cut_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_shortcuts, 4, R.string.menu_shortcuts);
		item.setIcon(useLightIcons ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, R.id.actionbar_compat_rename, 5, R.string.action_bar_rename_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setVisible(selectedCount == 1);

		item = menu.add(0, R.id.actionbar_compat_properties, 6, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// updateRemoteItems later uses only the count for Properties. So after the first selection
		// change, a single selected folder does show Properties.
		item.setVisible(!isDirectory && selectedCount == 1);

		addSelectionItems(mode, menu);

		return true;
	}

	/**
	 * Update counterpart of buildSearchMenu for SearchFileList.
	 */
	private void updateSearchItems() {
		// Properties is reapplied from the stored count before the current page is read.
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		// Assumes getCurrentPage returns non-null here, unlike updateDatabaseItems, which checks for
		// null.
		ItemProvider provider = app.getFileManager().getCurrentPage();
		// The first checked item is fetched again from the current page, because the count passed
		// to onItemsChanged carries no item details.
		ListItem curItem = provider.getFirstChecked();
		boolean isDirectory = curItem != null ? curItem.isDirectory() : false;

		item = menu.findItem(R.id.actionbar_compat_shortcuts);
		if (item != null)
			item.setVisible(selectedCount > 0);

		item = menu.findItem(R.id.actionbar_compat_delete);
		if (item != null)
			item.setVisible(selectedCount > 0);

		item = menu.findItem(R.id.actionbar_compat_copy);
		if (item != null)
			item.setVisible(selectedCount > 0);

		item = menu.findItem(R.id.actionbar_compat_cut);
		if (item != null)
			item.setVisible(selectedCount > 0);

		// the share item is only looked up when the cut item exists
		item = item != null ? menu.findItem(R.id.actionbar_compat_share) : null;
		// Examples of the Share rule: zero selected hides it, one folder hides it, one file shows
		// it, and three items show it whatever they are.
		if (item != null)
			item.setVisible(selectedCount > 1 || (selectedCount == 1 && !isDirectory));

	}

	/**
	 * The shortcuts page gets only Delete for any selection and Properties for exactly one
	 * selection, plus the selection items. updateShortcutsItems keeps the same rules.
	 */
	private boolean buildShortcutsMenu(ActionMode mode, Menu menu, ItemProvider provider) {
		MenuItem item;
		ListItem curItem = provider.getFirstChecked();
		boolean isDirectory = false;
		if (curItem != null)
			isDirectory = curItem.isDirectory();
		selectedCount = provider.getCheckedCount();

		item = menu.add(0, R.id.actionbar_compat_delete, 1, R.string.action_bar_delete_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(selectedCount > 0);

		item = menu.add(0, R.id.actionbar_compat_properties, 5, R.string.action_bar_properties_simple);
		item.setIcon(useLightIcons ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties);
		item.setVisible(selectedCount == 1);
		if (UiUtils.isTablet(activity))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		addSelectionItems(mode, menu);
		return true;
	}

	/**
	 * Only Properties is reapplied for trash pages. Delete, Restore and Cut stay as the builder
	 * left them.
	 */
	public void updateTrashItems() {
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null) {
			item.setVisible(selectedCount == 1);
		}
	}

	/**
	 * The count comes from the caller rather than from the provider. It is stored before dispatch
	 * because every update method reads it from the field.
	 */
	public void onItemsChanged(int selectedItems, int totalItems) {
		ItemProvider itemProvider = app.getFileManager().getCurrentPage();
		selectedCount = selectedItems;
		// This check stands outside the if-else chain below. A ShortcutsPage that also matched one
		// of the later types would therefore get both updates.
		if (itemProvider instanceof ShortcutsPage)
			updateShortcutsItems();
		// The chain follows the type order of onPrepareActionMode, so a page matching several
		// types is updated by the counterpart of the builder that made its menu.
		if (itemProvider instanceof SearchFileList)
			updateSearchItems();
		else if (itemProvider instanceof RemotePage)
			updateRemoteItems();
		else if (itemProvider instanceof StoragePage)
			updateStorageItems();
		else if (itemProvider instanceof FolderOperations)
			updateFolderItems();
		else if (itemProvider instanceof LocalFilePage)
			updateLocalFileItems();
		else if (itemProvider instanceof ProcessPage)
			updateProcessItems();
		else if (itemProvider instanceof TrashPage)
			updateTrashItems();
		else if (itemProvider instanceof ArchivePage)
			updateArchiveItems();
		else if (itemProvider instanceof DbLoadable)
			updateDatabaseItems();
	}

	/**
	 * Update for DbLoadable pages, mirroring buildDatabaseMenu. Unlike that builder, it also hides
	 * Properties for a directory.
	 */
	public void updateDatabaseItems() {
		boolean isDirectory = false;
		// The current page may be null here. In that case the directory flag stays false and
		// Properties follows the count alone.
		ItemProvider itemProvider = app.getFileManager().getCurrentPage();
		if (itemProvider != null) {
			ListItem item = itemProvider.getFirstChecked();
			if (item != null) {
				isDirectory = item.isDirectory();
			}
		}

		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null) {
			// Example: one selected folder hides Properties, and one selected file shows it.
			item.setVisible(selectedCount == 1 && !isDirectory);
		}

		item = menu.findItem(R.id.actionbar_compat_rename);
		if (item != null)
			item.setVisible(selectedCount == 1);

		// Paste is recomputed from the current pending task on each selection change. A task
		// started or cleared since the menu was built is therefore reflected.
		boolean hasTask = false;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null) {
			hasTask = true;
		}

		if (hasTask) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			// As in the builder, a task that ProgressRegistry.find does not find leaves Paste visible.
			if (pgItem != null) {
				if (pgItem instanceof CopyProgress || pgItem instanceof MoveProgress) {
					hasTask = true;
				} else {
					hasTask = false;
				}
			}
		}
		item = menu.findItem(R.id.actionbar_compat_paste);
		if (item != null)
			item.setVisible(hasTask);

	}

	/**
	 * Update for ArchivePage, using the same Paste rules as buildArchiveMenu.
	 */
	public void updateArchiveItems() {
		boolean hasTask = false;

		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		// The current page is not null-checked here, so it must be present whenever an ArchivePage
		// update runs.
		boolean isProtected = app.getFileManager().getCurrentPage().isReadOnly();
		// Rename is toggled only on a writable archive. buildArchiveMenu adds it only there, so
		// findItem would return null otherwise.
		if (!isProtected) {
			item = menu.findItem(R.id.actionbar_compat_rename);
			if (item != null)
				item.setVisible(selectedCount == 1);
		}

		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null) {
			hasTask = true;
		}

		if (hasTask) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			if (pgItem instanceof ProgressCreate) {
				hasTask = false;
			} else if (pgItem != null && (pgItem instanceof ProgressUpload || pgItem instanceof ProgressDownload)) {
				if (DateFormatter.isProtected(pgItem.getSource()))
					hasTask = false;
				else
					hasTask = true;
			} else
				hasTask = false;
		}

		if (isProtected) {
			hasTask = false;
		}

		item = menu.findItem(R.id.actionbar_compat_paste);
		if (item != null)
			item.setVisible(hasTask);
	}

	/**
	 * Update for LocalFilePage. Paste and Share follow buildLocalFileMenu's rules.
	 */
	public void updateLocalFileItems() {
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		item = menu.findItem(R.id.actionbar_compat_rename);
		if (item != null)
			item.setVisible(selectedCount == 1);
		ItemProvider itemProvider = app.getFileManager().getCurrentPage();
		// The current page is dereferenced without a null check. onItemsChanged calls this only
		// after matching it as a LocalFilePage.
		ListItem curItem = itemProvider.getFirstChecked();
		boolean isDirectory = curItem != null ? curItem.isDirectory() : false;

		boolean hasTask = false;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null) {
			hasTask = true;
		}
		if (hasTask) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			if (pgItem != null && (pgItem instanceof ProgressUpload || pgItem instanceof ProgressDownload || pgItem instanceof RenameProgress || pgItem instanceof ProgressCompress))
				hasTask = true;
			else
				hasTask = false;
		}
		item = menu.findItem(R.id.actionbar_compat_paste);
		if (item != null)
			item.setVisible(hasTask);

		item = menu.findItem(R.id.actionbar_compat_share);
		if (item != null)
			item.setVisible((selectedCount > 1 || (selectedCount == 1 && !isDirectory)));

		item = menu.findItem(R.id.actionbar_compat_chmod);
		if (item != null)
			item.setVisible(selectedCount == 1);
	}

	/**
	 * Update for FolderOperations pages, matching buildFolderMenu.
	 */
	public void updateFolderItems() {
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		item = menu.findItem(R.id.actionbar_compat_rename);
		if (item != null)
			item.setVisible(selectedCount == 1);
		// The page is dereferenced directly; onItemsChanged reaches this method only after
		// matching a FolderOperations page.
		ItemProvider itemProvider = app.getFileManager().getCurrentPage();
		ListItem curItem = itemProvider.getFirstChecked();
		boolean isDirectory = false;
		int archiveEntries = 0;
		if (curItem != null) {
			isDirectory = curItem.isDirectory();
			// The FolderOperations test is already true on the path from onItemsChanged, so the
			// flag again means that the first checked item has a positive entry count.
			archiveEntries = ArchiveUtils.countEntries(curItem.getPath(), "") > 0 && itemProvider instanceof FolderOperations ? 1 : 0;
		}

		boolean hasTask = false;
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null)
			hasTask = true;
		if (hasTask) {
			ProgressItem pgItem = ProgressRegistry.find(taskState.getItem());
			// Only an archive extract can clear Paste here. Any other pending task leaves hasTask
			// true, as in buildFolderMenu.
			if (pgItem != null && pgItem instanceof AXProgressArchiveExtract) {
				// On a LocalFilePage, a pending extract never offers Paste. In buildFolderMenu
				// this check does not exist.
				if (itemProvider instanceof LocalFilePage)
					hasTask = false;
				else {
					// The same EntryCache lookup as the builder: Paste returns once the source
					// archive page is cached and has an archive root.
					ItemProvider sourceProvider = EntryCache.get(PathKey.fromPath(pgItem.getSource()));
					if (sourceProvider == null || ((ArchivePage) sourceProvider).getArchiveRoot() == null)
						hasTask = false;
					else
						hasTask = true;
				}
			}
		}
		item = menu.findItem(R.id.actionbar_compat_paste);
		if (item != null)
			item.setVisible(hasTask);

		item = menu.findItem(R.id.actionbar_compat_share);
		if (item != null)
			item.setVisible(selectedCount > 1 || (selectedCount == 1 && !isDirectory));

		item = menu.findItem(R.id.actionbar_compat_extract);
		if (item != null) {
			// Same condition as in buildFolderMenu, but archiveEntries here also requires the page
			// to be a FolderOperations.
			item.setVisible(selectedCount == 1 && archiveEntries != 0 && !(itemProvider instanceof LocalFilePage));
		}

		if (itemProvider instanceof LocalFilePage) {
			item = menu.findItem(R.id.actionbar_compat_chmod);
			if (item != null)
				item.setVisible(selectedCount == 1);
		}

	}

	/**
	 * Update for ProcessPage, matching buildProcessMenu.
	 */
	public void updateProcessItems() {
		// Properties and Market need exactly one selected process, while Copy and Delete need any
		// selection.
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		item = menu.findItem(R.id.actionbar_compat_market);
		if (item != null)
			item.setVisible(selectedCount == 1);
		item = menu.findItem(R.id.actionbar_compat_copy);
		if (item != null)
			item.setVisible(selectedCount > 0);

		item = menu.findItem(R.id.actionbar_compat_delete);
		if (item != null)
			item.setVisible(selectedCount > 0);
	}

	public void updateRemoteItems() {
		// A null current page is treated as writable, so Rename, Paste and Cut follow only the
		// count and the pending task.
		boolean isProtected = false;
		boolean hasTask = false;
		ItemProvider itemProvider = app.getFileManager().getCurrentPage();
		if (itemProvider != null)
			isProtected = itemProvider.isReadOnly();
		ProgressHolder taskState = app.getFileManager().getPendingTask();
		if (taskState != null)
			hasTask = true;

		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		item = menu.findItem(R.id.actionbar_compat_rename);
		if (item != null)
			item.setVisible(selectedCount == 1 && !isProtected);

		item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		item = menu.findItem(R.id.actionbar_compat_paste);
		// As in buildRemoteMenu, any pending task counts for Paste. On a read-only page Paste is
		// hidden in every case.
		if (item != null)
			item.setVisible(!isProtected && hasTask);

		item = menu.findItem(R.id.actionbar_compat_cut);
		// Cut is hidden on a read-only page. It does not depend on the selection count.
		if (item != null)
			item.setVisible(!isProtected);
	}

	public void updateStorageItems() {
		MenuItem item = menu.findItem(R.id.actionbar_compat_properties);
		if (item != null)
			item.setVisible(selectedCount == 1);

		// New is forced visible on every selection change, including when nothing is selected.
		item = menu.findItem(R.id.actionbar_compat_new);
		if (item != null)
			item.setVisible(true);

		item = menu.findItem(R.id.actionbar_compat_delete);
		if (item != null)
			item.setVisible(selectedCount > 0);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.actionbar_compat_delete:
				((AndroXplorerHomeActivity) activity).onDelete();
				break;
			case R.id.actionbar_compat_properties:
				((AndroXplorerHomeActivity) activity).onProperties();
				break;
			case R.id.actionbar_compat_new:
				((AndroXplorerHomeActivity) activity).onNew();
				break;
			case R.id.actionbar_compat_paste:
				((AndroXplorerHomeActivity) activity).onPaste();
				break;
			case R.id.actionbar_compat_copy:
				((AndroXplorerHomeActivity) activity).onCopy();
				break;
			case R.id.actionbar_compat_cut:
				((AndroXplorerHomeActivity) activity).onCut();
				break;
			case R.id.actionbar_compat_share:
				((AndroXplorerHomeActivity) activity).onShare();
				break;
			case R.id.actionbar_compat_extract:
				((AndroXplorerHomeActivity) activity).onExtract();
				break;
			case R.id.actionbar_compat_select_all:
				((AndroXplorerHomeActivity) activity).selectAll();
				break;
			case R.id.actionbar_compat_deselect_all:
				((AndroXplorerHomeActivity) activity).deselectAll();
				break;
			case R.id.actionbar_compat_invert_select:
				((AndroXplorerHomeActivity) activity).invertSelection();
				break;
			case R.id.actionbar_compat_shortcuts:
				((AndroXplorerHomeActivity) activity).onShortcuts();
				break;
			case R.id.actionbar_compat_rename:
				((AndroXplorerHomeActivity) activity).rename(1);
				break;
			case R.id.actionbar_compat_market:
				((AndroXplorerHomeActivity) activity).openMarket();
				break;
			case R.id.actionbar_compat_restore:
				((AndroXplorerHomeActivity) activity).onRestore();
				break;
			case R.id.actionbar_compat_chmod:
				((AndroXplorerHomeActivity) activity).onChmod();
				break;
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.menu = menu;
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		((AndroXplorerHomeActivity) activity).clearSelection();
		((AndroXplorerHomeActivity) activity).onActionModeEnd(mode);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		menu.clear();
		mode.setTitle(R.string.menu_sm_title);

		ItemProvider itemProvider = app.getFileManager().getCurrentPage();
		// The first matching type wins. A null page or a page of none of these types leaves the
		// menu empty apart from the title.
		if (itemProvider instanceof SearchFileList)
			buildSearchMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof RemotePage)
			buildRemoteMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof StoragePage)
			buildStorageMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof FolderOperations)
			buildFolderMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof LocalFilePage)
			buildLocalFileMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof ShortcutsPage)
			buildShortcutsMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof ProcessPage)
			buildProcessMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof TrashPage)
			buildTrashMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof ArchivePage)
			buildArchiveMenu(mode, menu, itemProvider);
		else if (itemProvider instanceof DbLoadable)
			buildDatabaseMenu(mode, menu, itemProvider);

		// Returns true to report that the menu changed, even when no builder ran.
		return true;
	}

}
