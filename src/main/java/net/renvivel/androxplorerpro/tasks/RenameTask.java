/*
 * Makes a new subfolder under the provider's path and keeps the sorted listing and the directory
 * cache in step. createDirectory resolves the canonical target, calls mkdir, inserts and positions
 * the item, and stamps the provider with the parent folder's modification time. Outside container
 * paths, it refreshes the parent's cached totals, or asks AXDirectoryCacheService for a recursive
 * scan when no entry exists, and then registers the new folder. onResult reloads the listing only
 * on success.
 */
package net.renvivel.androxplorerpro.tasks;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.services.AXDirectoryCacheService;
import net.renvivel.androxplorerpro.services.DirectoryCacheEntry;
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;
import net.renvivel.androxplorerpro.ui.PathUtils;

/**
 * createDirectory creates a directory named by the parameter inside the current path and updates the
 * listing and directory cache.
 */
public class RenameTask extends AppTask {
    /**
     * Supplies the current path and the listing that receives the new folder.
     */
    private ItemProvider provider;

    public RenameTask(AndroXplorerApp app, ItemProvider handler) {
        super(app);
        this.provider = handler;
    }

    public Boolean createDirectory(String... params) {
        String name = params[0];
        FileEntry currentFile = new FileEntry(this.provider.getPath(), name);
        String newName = PathUtils.getCanonicalPath(currentFile.getPath());
        // A container path gets a trailing separator when it lacks one. That makes it differ from
        // the joined path, so the next step rebuilds the entry from it.
        if (DateFormatter.isContainerPath(newName) && !newName.endsWith(DateFormatter.PATH_SEPARATOR)) {
            newName = newName + DateFormatter.PATH_SEPARATOR;
        }
        // The comparison ignores case, so a canonical form that differs only in letter case keeps
        // the original entry.
        if (newName.compareToIgnoreCase(currentFile.getPath()) != 0) {
            currentFile = new FileEntry(newName, "");
        }
        boolean result = false;
        DirectoryCacheEntry cacheEntry;
        // When mkdir returns false, neither the listing nor the cache is touched and false is
        // returned.
        if (currentFile.mkdir()) {
            this.provider.setInsertMode(1);
            FileItem item = new FileItem(new FileEntry(currentFile.getPath(), ""), IconResolver.getIcon(currentFile, this.app));
            int pane = this.app.getFileManager().getActivePane();
            this.provider.addSorted(item, this.app, pane);
            this.provider.setSelectedUid(-1L);
            // Moves the active pane's position to the new item so that it is in view.
            this.provider.setPositionOf(pane, item);
            // The listing already holds the new folder: the reload keeps it and scrolls to it.
            this.provider.setTimestamp(new FileEntry(this.provider.getPath(), "").lastModified());
            // Inside a container no directory cache work is done, and success is reported at once.
            if (DateFormatter.isContainerPath(this.provider.getPath())) {
                result = true;
            } else {
                long folderKey = PathKey.fromPath(this.provider.getPath());
                cacheEntry = DirectoryCacheRegistry.get(folderKey, -1L);
                if (cacheEntry != null) {
                    // The parent's cached totals are replaced by the provider's current figures
                    // and the folder count goes up by one. lastModified only moves forward: a
                    // cached 100 with latest 90 stays 100.
                    cacheEntry.itemCount = this.provider.getItemCount();
                    cacheEntry.fileCount = this.provider.getFileCount();
                    cacheEntry.totalSize = this.provider.getTotalSize();
                    cacheEntry.directoryCount++;
                    long latest = this.provider.getLatestModified();
                    if (latest > cacheEntry.lastModified) {
                        cacheEntry.lastModified = latest;
                    }
                    cacheEntry.update(1, 0L);
                    DirectoryCacheRegistry.put(folderKey, cacheEntry);
                } else {
                    // With no cached entry for the parent, a recursive subfolder rescan of that
                    // path is requested in its place.
                    AXDirectoryCacheService.requestUpdate(this.app.getCurrentActivity(), true, this.provider.getPath(), "",
                            AXDirectoryCacheService.MODE_SUBFOLDERS | AXDirectoryCacheService.MODE_RECURSIVE);
                }
                // The new folder is registered with zero sizes and counts. cacheEntry may be null
                // here.
                DirectoryCacheRegistry.add(PathKey.fromPath(item.getPath()), 0L, item.getLastModified(), 0, 0, 0L, cacheEntry);
                result = true;
            }
            return Boolean.valueOf(result);
        }
        return Boolean.valueOf(false);
    }

    @Override
    public Object doInBackground(Object... params) {
        return createDirectory((String[]) params);
    }

    @Override
    public void onPreExecute() {
    }

    public void onProgress(Void... values) {
    }

    @Override
    public void onProgressUpdate(Object... values) {
        onProgress((Void[]) values);
    }

    /**
     * On success, asks the home activity's listing listener to reload the provider's path so the
     * new folder appears.
     */
    public void onResult(Boolean result) {
        if (result.booleanValue()) {
            AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app.getCurrentActivity();
            if (homeActivity != null) {
                ListingListener listingListener = homeActivity.getListingListener();
                if (listingListener != null) {
                    listingListener.onPathChanged(this.provider.getPath());
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object result) {
        onResult((Boolean) result);
    }

    @Override
    public void onCancelled() {
    }
}
