/*
 * Builds a fixed home page of seven ActionItems: device, external storage, programs, servers,
 * shortcuts, system and recycle, each with an icon from the current theme and two short info
 * strings. Each build* helper returns a two-slot array; the first slot becomes the item's info and
 * the second its extra info. loadHomeItems pushes the items and icon theme into the ItemProvider
 * from within doInBackground's call chain. updateHomeView then only reports a count of 0 with the
 * result flag, to the home activity in dual-pane layout or to the listener otherwise.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.util.Settings;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.info.FileInfo;
import net.renvivel.androxplorerpro.filelist.ActionItem;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.provider.ServerProvider;
import net.renvivel.androxplorerpro.provider.ShortcutProviderContract;
import net.renvivel.androxplorerpro.services.AXAlbumCacheService;
import net.renvivel.androxplorerpro.services.AppRegistry;
import net.renvivel.androxplorerpro.services.DirectoryCacheEntry;
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;

public class HomeListTask extends AppTask {

    private ItemProvider view;
    private ListItem[] items;
    private String byteSuffix;

    public HomeListTask(AndroXplorerApp parentApp, ItemProvider view) {
        super(parentApp);
        this.view = view;
        this.byteSuffix = app.getString(R.string.bytes);
    }

    /**
     * Counts subfolders of the recycle cache that hold at least one entry besides the info file,
     * and sums the sizes their info files record into outSize[0]. A folder whose info file fails
     * to load still counts but adds no size. The cache folder is created if missing. If that fails
     * or listing fails, the method returns 0 and leaves outSize untouched, so the caller's zeroed
     * array stays 0.
     */
    private int countCachedAlbums(long[] outSize) {
        int count = 0;
        String cacheDirPath = AXAlbumCacheService.getCacheDir(Constants.RECYCLE_DIR_NAME);
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            return 0;
        }
        File[] albumDirs = cacheDir.listFiles();
        if (albumDirs == null) {
            return 0;
        }
        long totalSize = 0;
        for (File albumDir : albumDirs) {
            if (findFirstChild(albumDir) != null) {
                count++;
                FileInfo info = loadFileInfo(albumDir.getPath());
                if (info != null) {
                    totalSize += info.size;
                }
            }
        }
        outSize[0] = totalSize;
        return count;
    }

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
     * Slot 0 holds the formatted value from Settings.getAvailableBytes. Slot 1 is filled only when
     * DirectoryCacheRegistry has stats for the path, as the formatted total size followed by the
     * file count, e.g. " (42)" for 42 files; otherwise it stays null.
     */
    private String[] buildPathInfo(String path) {
        String[] info = new String[2];
        info[0] = DateFormatter.formatSize(Settings.getAvailableBytes(), byteSuffix);
        DirectoryCacheEntry stats = DirectoryCacheRegistry.get(PathKey.fromPath(path), -1L);
        if (stats != null) {
            info[1] = DateFormatter.formatSize(stats.totalSize, byteSuffix);
            info[1] = info[1] + " (" + stats.fileCount + ")";
        }
        return info;
    }

    /**
     * The separator is added if missing, and an IOException from load gives null.
     */
    private FileInfo loadFileInfo(String dirPath) {
        if (!dirPath.endsWith(DateFormatter.PATH_SEPARATOR)) {
            dirPath = dirPath + DateFormatter.PATH_SEPARATOR;
        }
        String infoPath = dirPath + Constants.INFO_FILE_NAME;
        FileInfo info = new FileInfo(infoPath);
        try {
            info.load();
        } catch (IOException e) {
            info = null;
        }
        return info;
    }

    /**
     * Each part is added only when positive. Zero bytes with 4 entries gives " (4) ", and both
     * zero leave slot 0 empty. Slot 1 is never filled.
     */
    private String[] buildStorageInfo() {
        String[] info = new String[2];
        info[0] = "";
        info[1] = "";
        long usedBytes = AppRegistry.getTotalSize();
        if (usedBytes > 0) {
            info[0] = DateFormatter.formatSize(usedBytes, byteSuffix);
        }
        int fileCount = AppRegistry.getCount();
        if (fileCount > 0) {
            info[0] = info[0] + " (" + fileCount + ") ";
        }
        return info;
    }

    /**
     * A cached provider for Constants.PAGE_NETWORK takes precedence, and its item count is
     * returned without querying. Otherwise the rows of the ServerProvider query are counted. Any
     * exception, or a null cursor, gives 0.
     */
    private int countServers() {
        ItemProvider serverProvider = EntryCache.get(PathKey.fromPath(Constants.PAGE_NETWORK));
        if (serverProvider != null) {
            return serverProvider.getItemCount();
        }
        try {
            ContentResolver cr = app.getCurrentActivity().getContentResolver();
            Cursor cursor = cr.query(ServerProvider.CONTENT_URI, new String[]{"server__id",
                            "server_name",
                            "server_user_name",
                            "server_password",
                            "server_path",
                            "server_lastupdatetime",
                            "server_domain",
                            "server_anonymous"},
                    null, null, "server__id ASC");
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    private String[] buildServerInfo() {
        String[] info = new String[2];
        info[0] = "";
        info[1] = "";
        int count = countServers();
        // With 3 servers slot 0 reads "(3)"; with none it stays empty.
        if (count > 0) {
            info[0] = "(" + count + ")";
        }
        return info;
    }

    /**
     * Counts rows of the shortcut provider, and a null cursor gives 0. No exception is caught
     * here, so a failing query reaches the caller.
     */
    private int countShortcuts() {
        ContentResolver cr = app.getCurrentActivity().getContentResolver();
        Cursor cursor = cr.query(ShortcutProviderContract.CONTENT_URI, new String[]{
                        "shortcut_id",
                        "shortcut_name",
                        "shortcut_path",
                        "shortcut_lastupdatetime"},
                null, null, "shortcut_id ASC");
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    private String[] buildShortcutInfo() {
        String[] info = new String[2];
        info[0] = "";
        info[1] = "";
        int count = countShortcuts();
        if (count > 0) {
            info[0] = "(" + count + ")";
        }
        return info;
    }

    private String[] buildCacheInfo() {
        String[] info = new String[2];
        info[0] = "";
        info[1] = "";
        long[] totalSize = new long[1];
        // The one-element array lets countCachedAlbums return the summed size together with the
        // count. For example, 2 albums whose info files record no size give " (2)".
        int albumCount = countCachedAlbums(totalSize);
        if (totalSize[0] > 0) {
            info[0] = DateFormatter.formatSize(totalSize[0], byteSuffix);
        }
        if (albumCount > 0) {
            info[0] = info[0] + " (" + albumCount + ")";
        }
        return info;
    }

    private String[] buildSystemInfo() {
        // The label is fixed and comes from no lookup.
        return new String[]{"(3)", ""};
    }

    private boolean loadHomeItems() {
        Vector<ListItem> items = new Vector<>();
        // The theme read once here selects every icon below.
        String viewType = app.getSettings().getIconTheme();

        String deviceName = app.getString(R.string.home_mydevice);
        int deviceIcon = ResourceIds.getIcon(ItemType.AXTI_MYDEVICE, viewType);
        ActionItem deviceItem = new ActionItem(deviceIcon, deviceName, DateFormatter.PATH_SEPARATOR);
        // The model becomes the info and the brand the extra info, upper-cased with the default
        // locale. A null brand is passed on as null.
        deviceItem.setInfo(Build.MODEL);
        String brand = Build.BRAND;
        if (brand != null) {
            brand = brand.toUpperCase();
        }
        deviceItem.setExtraInfo(brand);
        items.add(deviceItem);

        String sdName = app.getString(R.string.sdcard);
        int sdIcon = ResourceIds.getIcon(ItemType.AXTI_SDCARD, viewType);
        // This entry's extra info comes from buildPathInfo, so it may be null.
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[] pathInfo = buildPathInfo(sdPath);
        ActionItem sdItem = new ActionItem(sdIcon, sdName, sdPath);
        sdItem.setInfo(pathInfo[0]);
        sdItem.setExtraInfo(pathInfo[1]);
        items.add(sdItem);

        String progName = app.getString(R.string.home_myprogram);
        int progIcon = ResourceIds.getIcon(ItemType.AXTI_MYPROGRAMS, viewType);
        String progPath = Constants.APPS_PATH;
        String[] progInfo = buildStorageInfo();
        ActionItem progItem = new ActionItem(progIcon, progName, progPath);
        // Programs, servers, shortcuts and system are marked virtual; device, storage and recycle
        // are not.
        progItem.setVirtual(true);
        progItem.setInfo(progInfo[0]);
        progItem.setExtraInfo(progInfo[1]);
        items.add(progItem);

        String srvName = app.getString(R.string.home_myservers);
        int srvIcon = ResourceIds.getIcon(ItemType.AXTI_SERVERS, viewType);
        String srvPath = Constants.PAGE_NETWORK;
        String[] srvInfo = buildServerInfo();
        ActionItem srvItem = new ActionItem(srvIcon, srvName, srvPath);
        srvItem.setVirtual(true);
        srvItem.setInfo(srvInfo[0]);
        srvItem.setExtraInfo(srvInfo[1]);
        items.add(srvItem);

        String shortName = app.getString(R.string.home_myshortcuts);
        int shortIcon = ResourceIds.getIcon(ItemType.AXTI_SHORTCUTS, viewType);
        String shortPath = Constants.PAGE_SHORTCUTS;
        String[] shortInfo = buildShortcutInfo();
        ActionItem shortItem = new ActionItem(shortIcon, shortName, shortPath);
        shortItem.setVirtual(true);
        shortItem.setInfo(shortInfo[0]);
        shortItem.setExtraInfo(shortInfo[1]);
        items.add(shortItem);

        String sysName = app.getString(R.string.home_mysystem);
        int sysIcon = ResourceIds.getIcon(ItemType.AXTI_SYSTEM, viewType);
        String sysPath = Constants.PAGE_TOOLS;
        String[] sysInfo = buildSystemInfo();
        ActionItem sysItem = new ActionItem(sysIcon, sysName, sysPath);
        sysItem.setVirtual(true);
        sysItem.setInfo(sysInfo[0]);
        sysItem.setExtraInfo(sysInfo[1]);
        items.add(sysItem);

        int cacheIcon = ResourceIds.getIcon(ItemType.AXTI_RECYCLE, viewType);
        String cacheName = app.getString(R.string.home_recycle);
        String cachePath = Constants.RECYCLE_PATH;
        String[] cacheInfo = buildCacheInfo();
        ActionItem cacheItem = new ActionItem(cacheIcon, cacheName, cachePath);
        cacheItem.setInfo(cacheInfo[0]);
        cacheItem.setExtraInfo(cacheInfo[1]);
        items.add(cacheItem);

        this.items = new ActionItem[items.size()];
        items.toArray(this.items);
        // The view receives the items here, not in updateHomeView.
        view.setItems(this.items);
        view.setIconTheme(app.getSettings().getIconTheme());
        return true;
    }

    /**
     * Wraps the build in the view's loading flag. loadHomeItems only returns true, so a normal
     * return always yields true.
     */
    public Boolean loadHome(Void... params) {
        view.setLoading(true);
        boolean result = loadHomeItems();
        view.setLoading(false);
        return result;
    }

    @Override
    public Object doInBackground(Object... params) {
        return loadHome((Void[]) params);
    }

    @Override
    public void onPreExecute() {
    }

    public void updateHomeView(Boolean result) {
        AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
        if (activity != null) {
            // Either way the reported count is 0, and nothing is reported when there is no current
            // activity.
            if (UiUtils.isDualPane(app.getCurrentActivity())) {
                activity.updateListingCount(Constants.HOME_PATH, 0, result.booleanValue());
            } else {
                ListingListener listener = getListener();
                if (listener != null) {
                    listener.onFolderLoaded(Constants.HOME_PATH, 0, result.booleanValue());
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object result) {
        updateHomeView((Boolean) result);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onProgressUpdate(Object... params) {
        showProgress((Void[]) params);
    }

    public void showProgress(Void... params) {
    }
}
