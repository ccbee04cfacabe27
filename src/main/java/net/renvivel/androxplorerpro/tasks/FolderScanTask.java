/*
 * Scans the recycle cache folder and turns each album subfolder into a DirectoryItem for an
 * ItemProvider. loadFolders first calls needsRescan, which creates the cache folder if needed,
 * points path at it, loads the active pane's sort key and direction, and decides from the view's
 * load state, item count, stored timestamp and icon theme whether to list at all. loadFolders then
 * publishes progress, builds items from each subfolder's info file and first real child, sorts
 * them, and stores the folder's modification time on the view for the next needsRescan.
 * updateFolderView and onCancelled report the outcome to the listener.
 */
package net.renvivel.androxplorerpro.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.info.FileInfo;
import net.renvivel.androxplorerpro.filelist.DirectoryItem;
import net.renvivel.androxplorerpro.services.AXAlbumCacheService;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

public class FolderScanTask extends AppTask {

    private ItemProvider view;
    private DirectoryItem[] results;
    private String path;
    private int sortKey;
    private boolean sortDescending;

    public FolderScanTask(AndroXplorerApp parentApp, ItemProvider view) {
        super(parentApp);
        this.path = "";
        this.view = view;
    }

    /**
     * Returns the first entry, in listFiles order, whose name is not Constants.INFO_FILE_NAME. It
     * returns null when dir cannot be listed or holds only the info file, and loadFolders then
     * skips that folder.
     */
    private File findFirstChild(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (!child.getName().equals(Constants.INFO_FILE_NAME)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Adding the separator first makes "a/b" and "a/b/" resolve to the same info file. An
     * IOException from load yields null, and the caller drops that folder.
     */
    private FileInfo createFileInfo(String dirPath) {
        if (!dirPath.endsWith(DateFormatter.PATH_SEPARATOR)) {
            dirPath = dirPath + DateFormatter.PATH_SEPARATOR;
        }
        String infoPath = dirPath + Constants.INFO_FILE_NAME;
        FileInfo info = new FileInfo(infoPath);
        try {
            info.load();
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    public Boolean loadFolders(Void... params) {
        // Once needsRescan has set path, returning false here makes updateFolderView keep the
        // view's current item count and skip the activity update.
        boolean needsScan = needsRescan();
        if (!needsScan) {
            return false;
        }

        view.setLoading(true);
        // -1 in slot 0 marks the start; reportProgress turns it into onPathLoading.
        publishProgress(new Integer[]{-1, 0, 0});

        // At this point path is the cache folder set by needsRescan, not the value onPreExecute
        // may have read from the view.
        File dir = new File(path, "");
        if (isCancelled()) {
            return false;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }

        int totalEntries = files.length;
        Vector<DirectoryItem> items = new Vector<>();
        int dirIndex = 0;
        int progress = 0;

        // progress counts every entry and dirIndex counts only directories. With five entries
        // where the third is the first directory, the listener receives {3, 1, 5}.
        for (File entry : files) {
            progress++;
            if (isCancelled()) {
                return null;
            }
            if (entry.isDirectory()) {
                dirIndex++;
                publishProgress(new Integer[]{progress, dirIndex, totalEntries});

                File firstChild = findFirstChild(entry);
                if (firstChild != null) {
                    // The icon comes from the first real child, not from the folder. It counts as
                    // custom only when it differs from the theme's default icon.
                    int iconId = IconResolver.getIcon(new FileEntry(firstChild), app);
                    int defaultIcon = ResourceIds.getIcon(ItemType.AXTI_DEFAULT, app.getSettings().getIconTheme());
                    FileInfo info = createFileInfo(entry.getPath());
                    if (info != null) {
                        // Name, original path, size and delete time come from the info file,
                        // stored alongside the first child's path and the folder's own path.
                        DirectoryItem item = new DirectoryItem(info.name, info.originalPath, info.size, info.deleteTime, firstChild.getPath(), iconId, entry.getPath());
                        if (iconId != defaultIcon) {
                            item.setCustomIcon(true);
                        }
                        // The SD card label depends on the first child's path, not on the cache
                        // folder's path.
                        if (DateFormatter.isOnSdCard(firstChild.getPath())) {
                            item.setDescription(app.getString(R.string.sdcard));
                        }
                        String mimeType = ArchiveUtils.getMimeType(firstChild.getPath());
                        item.setMimeType(mimeType);
                        DateFormatter.applyDetails(item, mimeType, app.getCurrentActivity());
                        items.add(item);
                    }
                }
            }
        }

        DirectoryItem[] itemsArray = new DirectoryItem[items.size()];
        items.toArray(itemsArray);
        // Sorting follows the active pane's key and direction as read in needsRescan.
        Arrays.sort(itemsArray, new ItemComparator(sortKey, sortDescending));
        this.results = itemsArray;
        // needsRescan compares against this timestamp on the next run. If the folder time and icon
        // theme are unchanged, the scan is skipped.
        view.setTimestamp(dir.lastModified());
        return true;
    }

    @Override
    public void onPreExecute() {
        view.setLoading(true);
        // path is read from the view, and the loading callback fired, only while the view is
        // empty. needsRescan replaces path with the cache folder when that folder exists or can be
        // created.
        if (view.getItemCount() == 0) {
            ListingListener listener = getListener();
            if (listener != null) {
                path = view.getPath();
                listener.onPathLoading(path);
            }
        }
    }

    public void reportProgress(Integer... progress) {
        ListingListener listener = getListener();
        if (listener != null && progress != null) {
            if (progress[0] == -1) {
                listener.onPathLoading(path);
            }
            // The boxed values are copied into an int array for onItemsChanged. The -1 start
            // marker is passed there too, after onPathLoading.
            int[] values = new int[progress.length];
            for (int i = 0; i < progress.length; i++) {
                values[i] = progress[i];
            }
            listener.onItemsChanged(path, values);
        }
    }

    public void updateFolderView(Boolean result) {
        view.setLoading(false);
        // results is handed over even when the scan failed or was skipped, so the view then
        // receives null or the array from an earlier call on this task.
        view.setItems(results);

        int count;
        // On failure with no path known the count is 0; on other failures the previous item count
        // is kept. Only on success is the activity notified and the icon theme refreshed.
        if (!result && path.length() == 0) {
            count = 0;
        } else if (!result) {
            count = view.getItemCount();
        } else {
            count = (results != null) ? results.length : 0;
            view.setIconTheme(app.getSettings().getIconTheme());
            AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
            if (activity != null) {
                activity.updateListingCount(Constants.RECYCLE_PATH, count, true);
            }
        }

        ListingListener listener = getListener();
        if (listener != null) {
            // The listener is told about Constants.RECYCLE_PATH rather than path, and it receives
            // the count chosen above on failure too.
            listener.onFolderLoaded(Constants.RECYCLE_PATH, count, result.booleanValue());
        }
    }

    @Override
    public void onPostExecute(Object result) {
        updateFolderView((Boolean) result);
    }

    @Override
    public void onCancelled() {
        ListingListener listener = getListener();
        if (listener != null) {
            // Depending on how far the task got, path may be the cache folder, the view's path
            // from onPreExecute, or empty.
            listener.onFolderUnloaded(path);
        }
    }

    /**
     * Decides whether the recycle folder must be listed again: on first scan, an empty view,
     * unknown or changed modification time, or a changed icon theme. It returns false
     * when the cache folder can't be created.
     */
    public boolean needsRescan() {
        boolean needsScan = false;
        String cacheDirPath = AXAlbumCacheService.getCacheDir(Constants.RECYCLE_DIR_NAME);
        File cacheDir = new File(cacheDirPath);

        // If the folder is missing and mkdirs fails, path is left untouched and no scan happens.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            return false;
        }

        path = cacheDirPath;
        File noMediaFile = new File(cacheDirPath, Constants.NOMEDIA_FILE_NAME);
        // Failing to create this marker file is ignored, and the rescan decision goes on without
        // it.
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
            }
        }

        int paneIndex = app.getFileManager().getActivePane();
        this.sortKey = app.getSettings().getSortMode(paneIndex);
        this.sortDescending = app.getSettings().isSortDescending(paneIndex);

        File target = new File(path, "");
        // If the folder does not exist by now, needsScan stays false.
        if (target.exists()) {
            if (view.getLoadState() == 0) {
                needsScan = true;
            } else if (view.getItemCount() == 0) {
                needsScan = true;
            } else {
                long lastModified = target.lastModified();
                long previousTime = view.getTimestamp();
                // A 0 on either side is treated as an unknown time and forces a scan. For example,
                // a stored 1000, a current 1000 and the same theme give false.
                if (lastModified == 0 || previousTime == 0) {
                    needsScan = true;
                } else if (lastModified != previousTime) {
                    needsScan = true;
                } else if (!view.getIconTheme().equals(app.getSettings().getIconTheme())) {
                    needsScan = true;
                }
            }
        }
        return needsScan;
    }

    @Override
    public void onProgressUpdate(Object... params) {
        reportProgress((Integer[]) params);
    }

    @Override
    public Object doInBackground(Object... params) {
        return loadFolders((Void[]) params);
    }
}
