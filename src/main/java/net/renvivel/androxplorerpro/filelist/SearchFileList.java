/*
 * Searches the tree under the pane's home folder on a background task and collects each file or
 * folder whose name contains the query, ignoring case, then sorts the results in the pane's order
 * and makes them the page's items. startTask stops any running search before starting a new one,
 * and searchTask holds the newest. The listener is told when the search starts, when results
 * arrive with their count, or when the search is cancelled.
 */
package net.renvivel.androxplorerpro.filelist;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.tasks.AppTask;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * Search results: the files and folders under the pane's home folder whose name holds the query
 * of the file manager, ignoring case. The operations of FolderOperations work on them.
 */
public class SearchFileList extends FolderOperations {

	private SearchTask searchTask;

	public SearchFileList() {
		super(Constants.SEARCH_PATH);
	}

	@Override
	public boolean startTask(AppContext ctx, boolean skipCheck) {
		// Stops a running search first, so only the newest task is kept in searchTask.
		cancelTask(ctx);
		AndroXplorerApp app = (AndroXplorerApp) ctx;
		searchTask = new SearchTask(app, app.getFileManager().getHomePath(),
				app.getFileManager().getQuery());
		searchTask.start();
		return true;
	}

	@Override
	public void cancelTask(AppContext ctx) {
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	private class SearchTask extends AppTask<Void, Void, FileItem[]> {

		private String root;

		private String query;

		private boolean showHidden;

		SearchTask(AndroXplorerApp app, String root, String query) {
			super(app);
			this.root = root;
			// The query is lower-cased once here, and each name is lower-cased the same way. For
			// example, the query "Pho" becomes "pho" and matches "photo.JPG".
			this.query = query.toLowerCase(Locale.getDefault());
			// Read once when the task is made, so the setting stays fixed for the whole search.
			this.showHidden = app.getSettings().isShowHidden();
		}

		@Override
		public void onPreExecute() {
			setLoading(true);
			ListingListener listener = getListener();
			if (listener != null)
				listener.onPathLoading(Constants.SEARCH_PATH);
		}

		@Override
		public FileItem[] doInBackground(Void... params) {
			List<FileItem> found = new ArrayList<FileItem>();
			search(new File(root), found);
			FileItem[] result = found.toArray(new FileItem[0]);
			int pane = app.getFileManager().getActivePane();
			Arrays.sort(result, new ItemComparator(app.getSettings().getSortMode(pane),
					app.getSettings().isSortDescending(pane)));
			return result;
		}

		private void search(File folder, List<FileItem> found) {
			File[] files = folder.listFiles();
			// listFiles gives null when the folder cannot be listed, and such a folder is skipped.
			if (files == null)
				return;
			for (File file : files) {
				// Checked before each entry, so a cancelled search returns from every level of the
				// recursion soon.
				if (isCancelled())
					return;
				// Skipping with continue also skips the recursion, so nothing inside a hidden
				// folder is found.
				if (!showHidden && file.isHidden())
					continue;
				if (file.getName().toLowerCase(Locale.getDefault()).contains(query)) {
					FileItem item = new FileItem(file, IconResolver.getIcon(new FileEntry(file), app));
					DateFormatter.applyDetails(item, ArchiveUtils.getMimeType(file.getPath()), app);
					found.add(item);
				}
				// A folder that matches is added and is also searched.
				if (file.isDirectory())
					search(file, found);
			}
		}

		@Override
		public void onPostExecute(FileItem[] result) {
			setItems(result);
			setLoading(false);
			ListingListener listener = getListener();
			if (listener != null)
				listener.onFolderLoaded(Constants.SEARCH_PATH, result.length, true);
		}

		@Override
		public void onCancelled() {
			setLoading(false);
			ListingListener listener = getListener();
			if (listener != null)
				listener.onFolderUnloaded(Constants.SEARCH_PATH);
		}
	}
}
