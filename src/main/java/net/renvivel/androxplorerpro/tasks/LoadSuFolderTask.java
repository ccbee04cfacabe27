/*
 * Lists one directory by running "ls -a -l" in a shell started with su. The output is parsed line
 * by line into DirectoryEntry objects, sorted, and handed to the listing. needsRefresh runs first
 * and can reuse the listing's current items when the folder and display settings are unchanged. In
 * that case it re-sorts them and clears needsReload. addEntry filters "." and "..", hidden names
 * and, when dirsOnly is set, non-directories, and it adds file sizes to totalSize. onPostExecute
 * treats a null files array as a failed load. After a fresh load it updates the directory cache
 * entry for the path with the count, total size and timestamp.
 */
package net.renvivel.androxplorerpro.tasks;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.io.LineReader;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.DirectoryEntry;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.services.DirectoryCacheEntry;
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;

public class LoadSuFolderTask extends AppTask<Void, Integer, Integer> {
	private boolean dirsOnly;
	private ItemProvider listing;
	private String path;
	private boolean showHidden;
	private int sortMode;
	private boolean sortReverse;
	/**
	 * Sum of the sizes of the non-directory entries kept; it is written into the cache entry after
	 * a reload.
	 */
	private long totalSize;
	private ListItem[] files;
	/**
	 * needsRefresh clears this when it reuses the listing. That stops onPostExecute from touching
	 * the show-hidden flag, icon theme and cache, and it is reported to the listener.
	 */
	private boolean needsReload = true;
	Vector<DirectoryEntry> entries = new Vector<DirectoryEntry>();
	/**
	 * Counts every line handed to addEntry, including the "total" line and filtered names, so it
	 * can exceed entries.size(). The failure paths return it.
	 */
	private int entryCount;
	private Process suProcess;

	private static final String LOG_TAG = "AXLoadSUFolder";

	public LoadSuFolderTask(AndroXplorerApp app, boolean dirsOnly, ItemProvider listing) {
		super(app);
		this.dirsOnly = dirsOnly;
		this.listing = listing;
		this.path = listing.getPath();
	}

	// Parses one line of "ls -a -l" output and adds it to the entries.
	private void addEntry(String line) {
		DirectoryEntry tmpEntry;
		FileEntry tmpFEntry;
		int iconResId;
		String mimeType;

		// The "total" summary line of ls output, such as "total 24", is not an entry.
		if (!line.startsWith("total")) {
			tmpEntry = new DirectoryEntry(line, this.listing,
					ResourceIds.getIcon(ItemType.AXTI_DEFAULT, app.getSettings().getIconTheme()));
			if (tmpEntry.isValid()) {
				if (tmpEntry.getName().equals("..") || tmpEntry.getName().equals(".")
						|| (tmpEntry.getName() == null) || (tmpEntry.getName().length() == 0))
					return;
				// Names starting with '.' are kept only when showHidden is set, as captured by
				// needsRefresh.
				if (showHidden || tmpEntry.getName().charAt(0) != '.') {
					if (this.dirsOnly && !tmpEntry.isDirectory())
						return;
					tmpFEntry = new FileEntry(tmpEntry.getPath(), "");
					iconResId = IconResolver.getIcon(tmpFEntry, this.app);
					tmpEntry.setIconResId(iconResId);
					// An icon other than the theme's default is marked as custom.
					if (iconResId != ResourceIds.getIcon(ItemType.AXTI_DEFAULT,
							app.getSettings().getIconTheme()))
						tmpEntry.setCustomIcon(true);
					// Only files get a MIME type and details and add to totalSize; directories add
					// nothing.
					if (!tmpEntry.isDirectory()) {
						mimeType = ArchiveUtils.getMimeType(tmpFEntry.getPath());
						tmpEntry.setMimeType(mimeType);
						DateFormatter.applyDetails(tmpEntry, mimeType, app.getCurrentActivity());
						this.totalSize += tmpEntry.getSize();
					}
					entries.add(tmpEntry);
				}
			}
		}
	}

	/**
	 * Returns true only when the task was not cancelled before reading and the shell exits with 0.
	 * A cancel while reading breaks the loop, but the exit value is still checked. Every path that
	 * returns closes all three streams.
	 */
	private boolean runListing(boolean canSu) throws IOException,
			InterruptedException {
		Runtime runTime = Runtime.getRuntime();
		entryCount = 0;
		if (canSu) {
			suProcess = runTime.exec("su");
		} else {
			suProcess = runTime.exec("sh");
		}

		OutputStreamWriter suProcessWriter = new OutputStreamWriter(
				suProcess.getOutputStream());
		LineReader suProcessReader = new LineReader(new InputStreamReader(
				suProcess.getInputStream()));
		LineReader suProcessErrReader = new LineReader(new InputStreamReader(
				suProcess.getErrorStream()));

		// The trailing "exit" ends the shell after ls, so nextLine reaches end of stream and
		// waitFor can return.
		suProcessWriter.write(buildListCommand() + "exit\n");
		suProcessWriter.flush();

		try {
			Thread.sleep(300);
		} catch (InterruptedException ie) {
		}

		// If no output is ready after the 300 ms pause, this is only logged; nextLine still blocks
		// until output or end of stream.
		if (!suProcessReader.ready())
			Log.e(LOG_TAG, "nr");
		if (!isCancelled())
			for (String line = suProcessReader.nextLine(); line != null; line = suProcessReader.nextLine()) {

				if (line == null) {
					continue;
				}
				if (isCancelled()) {
					break;
				}
				addEntry(line);
				entryCount += 1;
			}
		else {
			suProcessReader.close();
			suProcessErrReader.close();
			suProcessWriter.close();
			return false;
		}
		suProcess.waitFor();
		// Any nonzero exit, for example 255, returns false, so files stays null and onPostExecute
		// reports a failed load.
		if (suProcess.exitValue() != 0) {
			if (suProcess.exitValue() == 255) {
				Log.e(LOG_TAG, "Cmd returned 255");
			}
			suProcessReader.close();
			suProcessErrReader.close();
			suProcessWriter.close();
			return false;

		}
		suProcessReader.close();
		suProcessErrReader.close();
		suProcessWriter.close();
		return true;
	}

	private String buildListCommand() {
		String cmd = "";
		// The path is passed through DateFormatter.quote before being placed in the command, which
		// reads "ls -a -l <quoted path>" followed by a newline.
		String qpath = DateFormatter.quote(this.path);
		cmd += "ls ";
		cmd += "-a ";
		cmd += "-l ";
		cmd += qpath;
		cmd += "\n";
		return cmd;
	}

	@Override
	public Integer doInBackground(Void... params) {

		// When the listing is reused, needsRefresh has already set files, and the current item
		// count is returned.
		if (!needsRefresh())
			return listing.getItemCount();
		listing.setLoading(true);
		// A progress value of -1 tells onProgressUpdate to raise onPathLoading on the UI
		// thread.
		publishProgress(-1, 0, 0);
		boolean result;
		try {
			// The listing always runs through su here; the sh branch of runListing is not taken
			// from this call.
			result = runListing(true);
		} catch (Exception ex) {
			// destroying the shell also closes its streams
			if (suProcess != null)
				suProcess.destroy();
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			// After an exception files stays null, so onPostExecute reports onLoadFailed with the
			// path.
			return entryCount;
		}
		if (!result)
			return entryCount;
		DirectoryEntry[] tmp = new DirectoryEntry[entries.size()];
		entries.toArray(tmp);
		Arrays.sort(tmp, new ItemComparator(this.sortMode, this.sortReverse));
		files = tmp;
		listing.setTimestamp(-1L);
		return files.length;

	}

	@Override
	public void onPreExecute() {
		listing.setLoading(true);
		// The path is re-read and loading is announced only when the listing is empty.
		if (listing.getItemCount() == 0) {
			ListingListener listener = getListener();
			if (listener != null) {
				this.path = listing.getPath();
				listener.onPathLoading(this.path);
			}
		}
	}

	@Override
	public void onPostExecute(Integer result) {
		listing.setLoading(false);
		// files stays null when the load failed: the old listing is kept and the failure reported
		if (files == null) {
			ListingListener failed = getListener();
			if (failed != null)
				failed.onLoadFailed(this.path);
			return;
		}
		listing.setItems(files);
		listing.setTimestamp(-1L);
		ListingListener listener = getListener();

		if (listener != null) {
			if (this.needsReload) {
				listing.setShowHidden(app.getSettings().isShowHidden());
				listing.setIconTheme(app.getSettings().getIconTheme());
				long pkey = PathKey.fromPath(path);
				// The cache entry is fetched with -1L and written back only if one already exists;
				// otherwise the cache is left alone.
				DirectoryCacheEntry dce = DirectoryCacheRegistry.get(pkey, -1L);

				if (dce != null) {
					dce.itemCount = (files != null) ? files.length : 0;
					dce.totalSize = totalSize;
					dce.timestamp = listing.getTimestamp();
					DirectoryCacheRegistry.put(pkey, dce);
				}
			}
			// result carries the item count from doInBackground; needsReload tells the listener
			// whether the items were freshly listed.
			listener.onFolderLoaded(this.path, result, this.needsReload);
		}
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		ListingListener listener = getListener();
		if (listener != null)
			if (values != null) {
				// -1 announces path loading and -2 refreshes the active pane. Either way the
				// values are also forwarded as an int array to onItemsChanged, so the (-1, 0, 0)
				// call from doInBackground sends both notifications.
				if (values[0] == -1)
					listener.onPathLoading(this.path);
				else if (values[0] == -2) {
					AndroXplorerHomeActivity axc = (AndroXplorerHomeActivity) app.getCurrentActivity();
					if (axc != null)
						axc.refreshPane(this.app.getFileManager().getActivePane());
				}
				int[] iv = new int[values.length];
				for (int i = 0; i < iv.length; i++) {
					iv[i] = values[i];
				}
				listener.onItemsChanged(this.path, iv);
			}
	}

	@Override
	public void onCancelled() {
		ListingListener listener = getListener();
		if (listener != null)
			listener.onFolderUnloaded(this.path);
	}

	// Reuses the cached listing when the directory and display settings are unchanged.
	public boolean needsRefresh() {
		boolean ret = true;
		// These fields feed addEntry and the sort in doInBackground, so this must run before
		// runListing.
		this.showHidden = this.app.getSettings().isShowHidden();
		int ptab = this.app.getFileManager().getActivePane();
		this.sortMode = this.app.getSettings().getSortMode(ptab);
		this.sortReverse = this.app.getSettings().isSortDescending(ptab);
		FileEntry file = new FileEntry(this.path, "");
		// Reuse needs a nonzero load state and item count, a directory lastModified equal to a
		// nonzero listing timestamp, and unchanged hidden and theme settings. The reused items are
		// then re-sorted with the current settings, so a change in sort order alone does not
		// trigger a new shell listing.
		if (listing.getLoadState() != 0) {
			int sz = this.listing.getItemCount();
			if (sz != 0) {
				long st = file.lastModified();
				long lt = this.listing.getTimestamp();
				if ((st != 0L) && (lt != 0L) && (st == lt)) {
					boolean hidden = this.listing.isShowHidden();
					boolean curHidden = this.app.getSettings().isShowHidden();
					if ((hidden == curHidden) && (this.listing.getIconTheme().equals(this.app.getSettings().getIconTheme()))) {
						if (sz > 0) {
							this.files = this.listing.getItems();
							ItemComparator comparator = new ItemComparator(this.sortMode, this.sortReverse);
							Arrays.sort(this.files, comparator);
						}
						needsReload = false;
						ret = false;
					}
				}
			}
		}
		return ret;

	}

}
