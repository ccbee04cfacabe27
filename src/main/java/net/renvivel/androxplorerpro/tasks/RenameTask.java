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
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;
import net.renvivel.androxplorerpro.services.TvShowCacheEntry;
import net.renvivel.androxplorerpro.ui.PathUtils;

/**
 * renameItem creates a directory named by the parameter inside the current path and updates the
 * listing and directory cache.
 */
public class RenameTask extends AppTask {
    private ItemProvider provider;

    public RenameTask(AndroXplorerApp app, ItemProvider handler) {
        super(app);
        this.provider = handler;
    }

    public Boolean renameItem(String... params) {
        String mNewName = params[0];
        FileEntry currentFile = new FileEntry(this.provider.getCurrentPath(), mNewName);
        String newName = PathUtils.normalizePath(currentFile.getFullPath());
        // Container paths need a trailing separator to be treated as directories.
        if (DateFormatter.isContainerPath(newName) && !newName.endsWith(DateFormatter.SEPARATOR)) {
            newName = newName + DateFormatter.SEPARATOR;
        }
        if (newName.compareToIgnoreCase(currentFile.getFullPath()) != 0) {
            currentFile = new FileEntry(newName, "");
        }
        boolean result = false;
        TvShowCacheEntry showCache;
        if (currentFile.mkdir()) {
            this.provider.setMode(1);
            FileItem mItem = new FileItem(new FileEntry(currentFile.getFullPath(), ""), IconResolver.forEntry(currentFile, this.app));
            int mId = this.app.getTabManager().getCurrentTab();
            this.provider.addItem(mItem, this.app, mId);
            // The selected id is cleared first so the new folder becomes the only selection.
            this.provider.setSelectedId(-1L);
            this.provider.selectItem(mId, mItem);
            // Inside a container path the directory cache is not updated.
            if (DateFormatter.isContainerPath(this.provider.getCurrentPath())) {
                result = true;
            } else {
                long mCurId = PathKey.toKey(this.provider.getCurrentPath());
                showCache = DirectoryCacheRegistry.get(mCurId, -1L);
                // Cached counts are refreshed from the provider, and the folder count goes up by
                // one. lastModified only ever moves forward.
                if (showCache != null) {
                    mId = this.provider.getFileCount();
                    showCache.itemCount = this.provider.getItemCount();
                    showCache.fileCount = mId;
                    showCache.totalSize = this.provider.getTotalSize();
                    showCache.folderCount++;
                    long latest = this.provider.getLatestModified();
                    if (latest > showCache.lastModified) {
                        showCache.lastModified = latest;
                    }
                    showCache.markChanged(1, 0L);
                    DirectoryCacheRegistry.put(mCurId, showCache);
                } else {
                    // With no cached entry, a rebuild of the current path's cache is requested
                    // instead.
                    AXDirectoryCacheService.requestUpdate(this.app.getHomeActivity(), true, this.provider.getCurrentPath(), "", 3);
                }
                // The new folder is registered with zero sizes and counts. showCache may be null
                // here.
                DirectoryCacheRegistry.addEntry(PathKey.toKey(mItem.getPath()), 0L, mItem.getLastModified(), 0, 0, 0L, showCache);
                result = true;
            }
            return Boolean.valueOf(result);
        }
        return Boolean.valueOf(false);
    }

    @Override
    public Object doInBackground(Object... params) {
        return renameItem((String[]) params);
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

    public void onResult(Boolean result) {
        if (result.booleanValue()) {
            AndroXplorerHomeActivity mHomeActivity = (AndroXplorerHomeActivity) this.app.getHomeActivity();
            if (mHomeActivity != null) {
                ListingListener mListingListener = mHomeActivity.getListingListener();
                if (mListingListener != null) {
                    mListingListener.onListingChanged(this.provider.getCurrentPath());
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
