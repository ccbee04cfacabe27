/*
 * Lists a directory into sorted FileItem entries for an ItemProvider, and reuses the provider's
 * cached items when nothing relevant has changed. onPreExecute marks loading and may announce the
 * path. In the background, loadEntries first calls needsFreshLoad, which also takes a snapshot of
 * the show-hidden and sort settings into fields. It then either returns the re-sorted cache or
 * probes write access, lists the files, filters them and builds each item's icon, MIME type and
 * details. Progress arrays starting with -1 or -2 mark phases, and other arrays carry {count,
 * visible, size}. onLoadFinished publishes the entries and reports whether a full reload happened,
 * and onCancelled clears loading and unloads the path.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Vector;

import jcifs.Config;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.listing.ListingListenerProvider;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

public class DirectoryLoadTask extends net.renvivel.androxplorerbase.tasks.BaseTask {
	/**
	 * Set either from the provider's cache in needsFreshLoad or from a fresh listing; it stays
	 * null when listing fails, and onLoadFinished still passes it to setItems.
	 */
	private ListItem[] entries;
	/**
	 * Taken from settings in needsFreshLoad; when false, hidden entries are dropped during
	 * filtering.
	 */
	private boolean showHidden;
	private String currentPath;
	/**
	 * When true, only directories pass the filter in loadEntries.
	 */
	private boolean filterHidden;
	private ItemProvider listingState;
	protected AndroXplorerApp app;
	/**
	 * sortMode and sortReverse are set in needsFreshLoad, which loadEntries always calls before
	 * sorting.
	 */
	private int sortMode;
	private boolean sortReverse;
	/**
	 * Stays true unless needsFreshLoad reuses the cache; it decides whether settings are stored
	 * into the provider and is passed on to onFolderLoaded.
	 */
	private boolean refreshNeeded = true;

	static {
		// Applied once when the class loads, so these SMB client settings take effect
		// before any listing of a remote path.
		Config.setProperty("jcifs.smb.client.soTimeout", "15000");
		Config.setProperty("jcifs.smb.client.responseTimeout", "20000");
		Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
		Config.setProperty("jcifs.smb.client.attrExpirationPeriod", "0");
		Config.setProperty("jcifs.smb.client.listSize", "1200");
		Config.setProperty("jcifs.smb.client.listCount", "15");
	}

	public DirectoryLoadTask(final AndroXplorerApp app,
			final boolean filterHidden, final ItemProvider listingState) {
		this.app = app;
		this.filterHidden = filterHidden;
		this.listingState = listingState;
		// Captured at construction; onPreExecute re-reads it from the provider only when the
		// provider is empty.
		this.currentPath = this.listingState.getPath();
	}

	/**
	 * Returns the number of visible entries. It returns 0 when memory runs out, when the task is
	 * cancelled before filtering, or when the listing is null, and it returns null when cancelled
	 * during filtering. On a cache hit it returns the provider's item count.
	 */
	public Integer loadEntries(final Void... params) {
		// needsFreshLoad returns false when the cached entries can be reused; in that case
		// this.entries is already sorted and no disk access happens.
		if (this.needsFreshLoad() == false)
			return listingState.getItemCount();
		// The -1 marker makes updateProgress call onPathLoading before any disk access.
		this.publishProgress(new Integer[] { -1, 0, 0 });
		FileEntry[] rawEntries = null;
		try {
			final FileEntry file = new FileEntry(this.currentPath, "");
			// For local paths, write access is tested by actually creating a file; for other paths
			// it relies on canWrite.
			if (file.isLocal()) {
				// Probe write access by creating and deleting a marker file
				final FileEntry probeEntry = new FileEntry(this.currentPath,
						".probe");
				// A file that already has the probe's name is the user's and stays; the directory's
				// own write flag decides then.
				if (probeEntry.exists()) {
					if (!file.canWrite())
						this.listingState.setReadOnly(true);
					else
						this.listingState.setReadOnly(false);
				} else {
					// createNewFile returning false, for example on a read-only mount, marks the
					// listing read-only; a created probe is removed at once.
					final boolean result = probeEntry.createNewFile();
					if (result)
						probeEntry.delete();
					this.listingState.setReadOnly(!result);
				}
			} else
				this.listingState.setReadOnly(!file.canWrite());

			// The -2 marker makes updateProgress refresh the active pane before the listing, which
			// may be slow, begins.
			this.publishProgress(new Integer[] { -2, 0, 0 });
			rawEntries = file.listFiles();
		} catch (final OutOfMemoryError oome) {
			this.showError(this.app
					.getString(R.string.error_out_of_memory));
			return 0;
		}
		if (this.isCancelled() == true)
			return 0;
		if (rawEntries != null) {
			// count is the 1-based position in the raw list and visible is how many passed the
			// filter so far. For example, the 3rd of 10 raw entries, with 2 passing, publishes {3,
			// 2, 10}.
			final int size = rawEntries.length;
			int count = 0;
			int visible = 0;
			FileItem[] visibleArray;
			final Vector<FileItem> visibleEntries = new Vector<FileItem>();

			for (final FileEntry rawEntry : rawEntries) {
				count++;
				if (this.isCancelled() == true)
					return null;
				// Hidden entries pass only when showHidden is set; after that, filterHidden limits
				// the listing to directories.
				if (this.showHidden || !rawEntry.isHidden())
					if (!this.filterHidden || rawEntry.isDirectory()) {
						// visible is increased before the empty-name check below, so an entry
						// skipped for having no name is still counted in progress.
						visible++;
						this.publishProgress(new Integer[] { count, visible, size });
						final int iconId = IconResolver.getIcon(rawEntry, app);
						// The theme's default icon is looked up for each entry; any resolved icon
						// that differs from it marks the item as having a custom icon.
						final int defaultIcon = ResourceIds.getIcon(
								ItemType.AXTI_DEFAULT, this.app.getSettings()
										.getIconTheme());
						final FileItem fileItem = new FileItem(rawEntry, iconId);
						// Entries whose name is null or empty are left out of the listing.
						if ((fileItem.getName() == null)
								|| (fileItem.getName().length() == 0))
							continue;
						if (iconId != defaultIcon)
							fileItem.setCustomIcon(true);
						// Paths recognised as the sdcard get the localized sdcard label instead of
						// their own name.
						if (DateFormatter.isSdcardPath(rawEntry.getPath()))
							fileItem.setLabel(this.app.getString(R.string.sdcard));
						final String mimeType = ArchiveUtils
								.getMimeType(rawEntry.getPath());
						fileItem.setMimeType(mimeType);
						DateFormatter.applyDetails(fileItem, mimeType, this.app
								.getCurrentActivity());
						visibleEntries.add(fileItem);
					}
			}
			visibleArray = new FileItem[visibleEntries.size()];
			visibleEntries.toArray(visibleArray);
			Arrays.sort(visibleArray, new ItemComparator(this.sortMode,
					this.sortReverse));
			this.entries = visibleArray;
			// needsFreshLoad compares this timestamp with the directory's lastModified, and the
			// two must be equal for the cache to be reused on a later load.
			this.listingState.setTimestamp(-1L);
			return this.entries.length;
		}
		return 0;
	}

	@Override
	public Object doInBackground(final Object... params) {
		return this.loadEntries((Void[]) params);
	}

	@Override
	public void onPreExecute() {
		// The path is announced here only when the provider holds no items, which avoids a loading
		// display over an existing listing.
		this.listingState.setLoading(true);
		if (this.listingState.getItemCount() == 0) {
			final ListingListener fileBrowser = this.getFileBrowser();
			if (fileBrowser != null) {
				this.currentPath = this.listingState.getPath();
				fileBrowser.onPathLoading(this.currentPath);
			}
		}
	}

	public void onLoadFinished(final Integer result) {
		this.listingState.setLoading(false);
		this.listingState.setItems(this.entries);
		final ListingListener fileBrowser = this.getFileBrowser();
		if (fileBrowser != null) {
			// On a cache hit the settings already matched, so they are not written again.
			if (this.refreshNeeded) {
				this.listingState.setShowHidden(this.app.getSettings().isShowHidden());
				this.listingState.setIconTheme(this.app.getSettings().getIconTheme());
			}
			fileBrowser.onFolderLoaded(this.currentPath, result,
					this.refreshNeeded);
		}
	}

	@Override
	public void onPostExecute(final Object result) {
		this.onLoadFinished((Integer) result);
	}

	/**
	 * Does nothing when there is no current activity or when Notifier returns null.
	 */
	protected void showError(final String errMsg) {
		final Context context = this.app.getCurrentActivity();
		if (context != null) {
			final Notifier toast = Notifier.from(context);
			if (toast != null)
				toast.show(errMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Marker -1 reports that the path is loading and marker -2 refreshes the active pane. Every
	 * array, markers included, is then unboxed into an int[] and sent to onItemsChanged.
	 */
	public void updateProgress(final Integer... progress) {
		final ListingListener fileBrowser = this.getFileBrowser();
		if (fileBrowser != null)
			if (progress != null) {
				if (progress[0] == -1)
					fileBrowser.onPathLoading(this.currentPath);
				else if (progress[0] == -2) {
					final AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app
							.getCurrentActivity();
					if (homeActivity != null)

						homeActivity.refreshPane(this.app.getFileManager().getActivePane());
				}
				final int len = progress.length;
				final int localProgress[] = new int[len];
				for (int i = 0; i < len; i++)
					localProgress[i] = progress[i];
				fileBrowser.onItemsChanged(this.currentPath, localProgress);
			}
	}

	@Override
	public void onCancelled() {
		this.listingState.setLoading(false);
		final ListingListener fileBrowser = this.getFileBrowser();
		if (fileBrowser != null)
			fileBrowser.onFolderUnloaded(this.currentPath);
	}

	@Override
	public void onProgressUpdate(final Object... values) {
		this.updateProgress((Integer[]) values);
	}

	/**
	 * Expects the current activity to implement ListingListenerProvider; returns null when there
	 * is no activity.
	 */
	protected ListingListener getFileBrowser() {
		final Context context = this.app.getCurrentActivity();
		if (context == null)
			return null;
		final ListingListener fileBrowser = ((ListingListenerProvider) context)
				.getListingListener();
		if (fileBrowser == null)
			return null;
		return fileBrowser;
	}

	/**
	 * Returns true at the first reason to reload: the load state is 0, the provider is empty,
	 * either timestamp is 0, the timestamps differ, the show-hidden setting changed, or the icon
	 * theme changed. Only when every check passes does it reuse the provider's items, sort them
	 * and clear refreshNeeded.
	 */
	public boolean needsFreshLoad() {
		// These settings are copied before any early return, because loadEntries uses them for
		// filtering and sorting on every path.
		this.showHidden = this.app.getSettings().isShowHidden();
		final int windowId = this.app.getFileManager().getActivePane();
		this.sortMode = this.app.getSettings().getSortMode(windowId);
		this.sortReverse = this.app.getSettings().isSortDescending(windowId);

		final FileEntry file = new FileEntry(this.currentPath, "");
		if (this.listingState.getLoadState() == 0)
			return true;
		final int currentEntryCount = this.listingState.getItemCount();
		if (currentEntryCount == 0)
			return true;
		final long currentLastModified = file.lastModified();
		final long listingLastModified = this.listingState.getTimestamp();
		// A zero timestamp on either side is treated as unknown and forces a reload.
		if ((currentLastModified == 0) || (listingLastModified == 0))
			return true;
		final boolean directoryModified = currentLastModified != listingLastModified;
		if (directoryModified)
			return true;

		final boolean currentShowHidden = this.listingState.isShowHidden();
		if (currentShowHidden != this.app.getSettings().isShowHidden())
			return true;
		final String currentViewMode = this.listingState.getIconTheme();

		if (!currentViewMode.equals(this.app.getSettings().getIconTheme()))
			return true;

		if (currentEntryCount > 0) {
			this.entries = this.listingState.getItems();
			final ItemComparator entryComparator = new ItemComparator(
					this.sortMode, this.sortReverse);
			// Sorting is not among the cache checks, so cached items are re-sorted with the
			// current mode and direction.
			Arrays.sort(this.entries, entryComparator);
		}
		this.refreshNeeded = false;
		return false;
	}
}
