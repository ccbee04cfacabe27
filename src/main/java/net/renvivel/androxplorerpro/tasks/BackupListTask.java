/*
 * Builds the fixed list of tool-page entries for backup, restore and system info, then hands it to
 * the listing. Each entry gets a display label from its path, an icon for the current icon theme
 * and a description string. The entries are sorted with the active pane's sort settings.
 * doInBackground runs buildEntries, which fills the items field, and onPostExecute passes the
 * result to applyResult. applyResult publishes those items to the ItemProvider, updates the tool
 * page count on the home activity and notifies the listing listener.
 */
package net.renvivel.androxplorerpro.tasks;

import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.BackupEntry;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.services.AXAppsCacheService;
import net.renvivel.androxplorerpro.ui.PathUtils;

/**
 * Asynchronous task used to load backups entries list.
 * 
 * 
 */
public class BackupListTask extends AppTask {
	/**
	 * Written by buildEntries on the worker thread and read later by applyResult; applyResult
	 * treats a null value as a count of 0.
	 */
	private ListItem[] items;
	private ItemProvider listingState;
	private String rootPath;

	/**
	 * Constructor of <code>BackupListTask</code>.
	 * 
	 * @param app
	 *            AndroXplorerApp Environment component.
	 * @param listingState
	 *            ItemProvider Listing status.
	 */
	public BackupListTask(final AndroXplorerApp app,
			final ItemProvider listingState) {
		super(app);
		this.listingState = listingState;
		this.rootPath = Constants.PAGE_TOOLS;
	}

	/**
	 * Keeps the provider flagged as loading while the three entries are built, sorted and stored.
	 * The params are not used, and true is returned on every path.
	 */
	public Boolean buildEntries(final Void... params) {

		this.listingState.setLoading(true);

		final Vector<BackupEntry> fileEntries = new Vector<BackupEntry>();

		BackupEntry item = null;

		// currentDirectory, label, iconId and item are reused for each entry in turn; the order of
		// the add calls does not fix the display order, because the array is sorted afterwards.
		String currentDirectory = Constants.BACKUP_DATA_PATH;
		int iconId = ResourceIds.getIcon(
				ItemType.AXTI_BACKUP_AXDATA, this.app.getSettings()
						.getIconTheme());

		String label = PathUtils.getDisplayName(currentDirectory, this.app);
		item = new BackupEntry(currentDirectory, label, iconId);
		item.setDescription(this.app.getString(R.string.backup_ax));
		fileEntries.add(item);

		currentDirectory = Constants.RESTORE_DATA_PATH;

		label = PathUtils.getDisplayName(currentDirectory, this.app);
		iconId = ResourceIds.getIcon(ItemType.AXTI_RESTORE_AXDATA,
				this.app.getSettings().getIconTheme());
		item = new BackupEntry(currentDirectory, label, iconId);
		item.setDescription(this.app.getString(R.string.restore_ax));
		fileEntries.add(item);

		currentDirectory = Constants.SYSTEM_INFO_PATH;

		label = PathUtils.getDisplayName(currentDirectory, this.app);
		iconId = ResourceIds.getIcon(ItemType.AXTI_RESTORE_AXSYSTEMINFO,
				this.app.getSettings().getIconTheme());
		item = new BackupEntry(currentDirectory, label, iconId);
		item.setDescription(this.app.getString(R.string.system_info));
		fileEntries.add(item);

		// Copies the Vector into a typed array so that Arrays.sort can order it with
		// ItemComparator.
		final BackupEntry[] entries = new BackupEntry[fileEntries.size()];
		fileEntries.toArray(entries);

		// Sort mode and direction are stored per pane, so the same entries can come out in a
		// different order depending on which pane is active.
		final int windowId = this.app.getFileManager().getActivePane();
		final int sortMode = this.app.getSettings()
				.getSortMode(windowId);
		final boolean sortReverse = this.app.getSettings().isSortDescending(
				windowId);
		final ItemComparator entryComparator = new ItemComparator(sortMode,
				sortReverse);

		Arrays.sort(entries, entryComparator);
		this.items = entries;
		// Records when this listing was built.
		this.listingState.setTimestamp(Clock.currentTime());
		if (this.items.length == 0)
			AXAppsCacheService.start(this.app.getCurrentActivity(), true);

		// The loading flag is cleared on the worker thread, before applyResult publishes the items
		// on completion.
		this.listingState.setLoading(false);
		return true;
	}

	@Override
	public Object doInBackground(final Object... params) {
		// The Object varargs are cast to Void[] only to match buildEntries, which ignores them.
		return this.buildEntries((Void[]) params);
	}

	@Override
	public void onPreExecute() {

	}

	/**
	 * isFreshCall is the Boolean from buildEntries, which is always true, so the icon theme is
	 * stored on every completion.
	 */
	public void applyResult(final Boolean isFreshCall) {
		this.listingState.setItems(this.items);
		final int count = this.items != null ? this.items.length : 0;
		final AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) this.app
				.getCurrentActivity();
		// The count update is skipped when there is no current activity, but the listener below is
		// still notified.
		if (activity != null)
			activity.updateListingCount(Constants.PAGE_TOOLS, count, true);

		// With no listener, nothing is notified and the icon theme is not recorded in the
		// provider.
		final ListingListener listener = this.getListener();
		if (listener != null) {
			if (isFreshCall)
				this.listingState.setIconTheme(this.app.getSettings().getIconTheme());
			listener.onFolderLoaded(Constants.PAGE_TOOLS, count, isFreshCall);
		}
	}

	@Override
	public void onPostExecute(final Object result) {
		this.applyResult((Boolean) result);
	}

	public void updateProgress(final Integer... progress) {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onProgressUpdate(final Object... values) {
		// Forwards to updateProgress, which does nothing; buildEntries never publishes progress.
		this.updateProgress((Integer[]) values);
	}
}
