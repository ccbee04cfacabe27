package net.renvivel.androxplorerpro;

import android.app.Activity;

import java.io.File;

import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.api.TabContext;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.model.FolderItem;
import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.filelist.FavoritesPage;
import net.renvivel.androxplorerpro.filelist.FolderOperations;
import net.renvivel.androxplorerpro.filelist.LocalFilePage;
import net.renvivel.androxplorerpro.filelist.ProcessPage;
import net.renvivel.androxplorerpro.filelist.RemotePage;
import net.renvivel.androxplorerpro.filelist.RootFileList;
import net.renvivel.androxplorerpro.filelist.SearchFileList;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.filelist.ToolsPage;
import net.renvivel.androxplorerpro.filelist.TrashPage;
import net.renvivel.androxplorerpro.ui.PathUtils;

/**
 * The pane controller: three panes (0..2), each with its current path and the page (provider)
 * that lists it, the active pane, the pending paste task and the search query.
 */
public class FileManager implements TabContext {
	/**
	 * All per-pane arrays have this size, so a pane index outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int PANE_COUNT = 3;

	protected final AndroXplorerApp app;
	private int activePane = 0;
	private final String[] paths = new String[PANE_COUNT];
	private final ItemProvider[] providers = new ItemProvider[PANE_COUNT];
	private ProgressHolder pendingTask;
	private String query = "";

	public FileManager(AndroXplorerApp app) {
		this.app = app;
		// Panes start at Constants.HOME_PATH, not at the home path from the settings.
		for (int i = 0; i < PANE_COUNT; i++)
			paths[i] = Constants.HOME_PATH;
	}

	public int getActivePane() {
		return activePane;
	}

	public void setActivePane(int pane) {
		activePane = pane;
	}

	// the page shown by the active pane, null before its first load
	public ItemProvider getCurrentPage() {
		return providers[activePane];
	}

	public ItemProvider getProvider(int pane) {
		return providers[pane];
	}

	public String getCurrentPath() {
		return paths[activePane];
	}

	public void setCurrentPath(String path) {
		paths[activePane] = path;
		// the page of another path is looked up again at the next load
		ItemProvider provider = providers[activePane];
		// A page for the same path is kept. Any other page is dropped, so update() sees no page
		// and loads the path.
		if (provider != null && !path.equals(provider.getPath()))
			providers[activePane] = null;
	}

	public String getHomePath() {
		return app.getSettings().getHomePath();
	}

	public String getActivePaneName() {
		return PathUtils.getDisplayName(getCurrentPath(), app);
	}

	public ProgressHolder getPendingTask() {
		return pendingTask;
	}

	// the copy/move/compress waiting for "paste"; null drops it
	public void setPendingTask(ProgressItem task) {
		pendingTask = task;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getSelectedCount(int pane) {
		ItemProvider provider = providers[pane];
		return provider == null ? 0 : provider.getCheckedCount();
	}

	/**
	 * Makes the page of path the pane's current page (from EntryCache, or a new one) and starts
	 * its load; the pane hears of it through the activity's listing listener.
	 */
	public void loadFolder(String path, int pane, boolean sortRequested) {
		// Loading also makes the pane active, so getCurrentPath() and getCurrentPage() refer to it
		// from now on.
		activePane = pane;
		paths[pane] = path;
		// A cached page is reused with its listing as it was, rather than built again.
		ItemProvider provider = EntryCache.get(PathKey.fromPath(path));
		if (provider == null)
			provider = createPage(path);
		providers[pane] = provider;
		// The sort is applied before the load, using this pane's sort mode and direction.
		if (sortRequested)
			provider.sort(app, app.getSettings().getSortMode(pane), app.getSettings().isSortDescending(pane));
		// The root list is loaded through its own load(), not through startTask.
		if (provider instanceof RootFileList)
			((RootFileList) provider).load(app, true);
		else
			provider.startTask(app, false);
	}

	/**
	 * The fixed pages match on the whole path. Remote paths match on the SMB prefix, and anything
	 * else is a local folder.
	 */
	protected ItemProvider createPage(String path) {
		if (path.equals(Constants.HOME_PATH))
			return new RootFileList();
		if (path.equals(Constants.PAGE_NETWORK))
			return new StoragePage();
		if (path.equals(Constants.PAGE_SHORTCUTS))
			return new ShortcutsPage();
		if (path.equals(Constants.SEARCH_PATH))
			return new SearchFileList();
		if (path.equals(Constants.APPS_PATH))
			return new ProcessPage();
		if (path.equals(Constants.RECYCLE_PATH))
			return new TrashPage();
		if (path.equals(Constants.PAGE_TOOLS))
			return new ToolsPage();
		if (path.equals(Constants.PAGE_FAVORITES))
			return new FavoritesPage();
		if (path.startsWith(Constants.SMB_ROOT))
			return new RemotePage(path);
		// a folder the app cannot read is listed through the root shell
		if (!new File(path).canRead())
			return new LocalFilePage(path);
		return new FolderOperations(path);
	}

	// opens an archive as the pane's page; password and inner path may be ""
	public void openArchive(String path, String password, String innerPath, int pane) {
		activePane = pane;
		paths[pane] = path;
		// When the archive is already cached, that page is reused, so password and innerPath are
		// ignored.
		ItemProvider provider = EntryCache.get(PathKey.fromPath(path));
		if (provider == null)
			provider = new ArchivePage(path, password, innerPath);
		providers[pane] = provider;
		provider.startTask(app, false);
	}

	// makes page the pane's page (its owner starts the load)
	protected void setPage(int pane, ItemProvider page) {
		activePane = pane;
		// The path is taken from the page, so paths[pane] and providers[pane] never disagree.
		paths[pane] = page.getPath();
		providers[pane] = page;
	}

	/**
	 * The listener handed to extract and database tasks: the spinner runs from the first entry
	 * to the last, then the active pane is loaded again.
	 */
	public ArchiveProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * One listener serves every task. A new onStart overwrites count, so overlapping tasks share
	 * it.
	 */
	private final ArchiveProgressListener progressListener = new ArchiveProgressListener() {
		private int count;

		public void onStart(int count, long totalSize) {
			this.count = count;
			showLoading(true, false);
		}

		// cancelling is done from the progress manager, not here
		public boolean isCancelled() {
			return false;
		}

		public boolean onEntry(int index, long size, String path) {
			// This fires on the last entry: with count 3, only index 2 turns the spinner off and
			// reloads.
			if (index + 1 >= count)
				showLoading(false, true);
			// Always true, so no task is stopped from here.
			return true;
		}
	};

	// the activity's spinner; with reload the active pane lists its folder again
	private void showLoading(final boolean loading, final boolean reload) {
		final Activity activity = app.getCurrentActivity();
		// While any other activity is current, nothing happens: no spinner and no reload.
		if (activity instanceof AndroXplorerHomeActivity)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AndroXplorerHomeActivity home = (AndroXplorerHomeActivity) activity;
					home.setLoading(loading);
					if (reload && home.getListingListener() != null)
						home.getListingListener().onPathChanged(getCurrentPath());
				}
			});
	}

	// drops the active pane's page (and its cache entry), e.g. an old search list
	public void releaseProvider() {
		ItemProvider provider = providers[activePane];
		if (provider == null)
			return;
		// The running task is cancelled before the page is released and destroyed. Removing the
		// cache entry makes the next load build a new page.
		provider.cancelTask(app);
		provider.release(app);
		provider.onDestroy();
		EntryCache.remove(provider.getKey());
		providers[activePane] = null;
	}

	// the path bar: the current page's navigation entries, or the current path alone
	public FolderItem[] getPathFolders() {
		ItemProvider provider = getCurrentPage();
		NavigationItem[] items = (provider == null) ? null : provider.getNavigationItems(app);
		if (items == null || items.length == 0)
			return new FolderItem[] { new FolderItem(getCurrentPath(), false) };
		FolderItem[] folders = new FolderItem[items.length];
		for (int i = 0; i < items.length; i++)
			folders[i] = (FolderItem) items[i];
		return folders;
	}

	// opens the start path in the active pane; on failure err[0] gets the message
	public boolean openPath(String[] err) {
		String home = getHomePath();
		File folder = new File(home);
		if (!folder.isDirectory() || !folder.canRead()) {
			err[0] = app.getString(R.string.error_file_doesnt_exist, home);
			return false;
		}
		// This drops the old page when the path differs, so update() loads the home folder.
		setCurrentPath(home);
		update();
		return true;
	}

	// tells the activity that the current path changed (callable from a worker thread); a path
	// without a page yet is loaded in the active pane
	public void update() {
		final Activity activity = app.getCurrentActivity();
		if (activity instanceof AndroXplorerHomeActivity)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AndroXplorerHomeActivity home = (AndroXplorerHomeActivity) activity;
					home.updatePath((String) null);
					// Only a path without a page is loaded. An existing page is just shown.
					if (getCurrentPage() == null && home.getListingListener() != null)
						home.getListingListener().onPathChanged(getCurrentPath());
				}
			});
	}
}
