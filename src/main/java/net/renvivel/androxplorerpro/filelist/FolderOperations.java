/*
 * Carries out folder-level actions for a file list: clipboard MIME types and content URIs from the
 * checked items, folder creation and rename, archive, move, compress and delete, and the
 * breadcrumb and menu entries for the current folder. Each file task receives the checked items
 * through addChecked, which reads the shared items list under the same lock that setItems refills
 * it with. Move and compress are not run here but stored as the file manager's pending task,
 * replacing a stale pending one; startById later starts a registered progress item with this
 * folder as destination. Folder scans are kept one per pane in a static array shared by all
 * instances.
 */
package net.renvivel.androxplorerpro.filelist;

import android.net.Uri;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.model.FolderItem;
import net.renvivel.androxplorerbase.items.MenuEntry;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.ParsePreferences;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.FileManager;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.progress.AXProgressArchiveCreateNew;
import net.renvivel.androxplorerpro.progress.CompressFoldersTask;
import net.renvivel.androxplorerpro.progress.CompressTask;
import net.renvivel.androxplorerpro.progress.DeleteTask;
import net.renvivel.androxplorerpro.progress.MoveTask;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.progress.ProgressTask;
import net.renvivel.androxplorerpro.tasks.FileScanTask;
import net.renvivel.androxplorerpro.tasks.RenameTask;
import net.renvivel.androxplorerpro.tasks.RenameFileTask;
import net.renvivel.androxplorerpro.ui.PathUtils;

public class FolderOperations extends AbstractFileList {
    /**
     * Indexed by the pane number from getActivePane. A slot holds the scan last started for that
     * pane, or null once it has been cancelled.
     */
    protected static FileScanTask[] scanTasks = new FileScanTask[FileManager.PANE_COUNT];

    public static String wildcardMimeType(String mimeType) {
        if (mimeType != null && mimeType.length() > 2) {
            int index = mimeType.lastIndexOf("/", mimeType.length() - 1);
            if (index != -1) {
                return mimeType.substring(0, index) + "/*";
            } else
                return "*/*";
        } else
            return "*/*";
    }

    public FolderOperations(String folderPath) {
        super(folderPath);
    }

    @Override
    public String buildClipMimeType(List<Uri> list) {
        String mimetype = null;
        ListItem[] checked = getCheckedItems();
        if (checked == null)
            return null;
        for (ListItem item : checked)
            if (!item.isDirectory()) {
                String itemMimetype = item.getMimeType();
                Uri uri = Uri.parse("content://net.renvivel.androxplorerpro" + DateFormatter.encodePath(item.getDisplayPath()));
                list.add(uri);
                // A null MIME type on an earlier file leaves mimetype null, so the next file is
                // treated as if it were the first.
                if (mimetype != null) {
                    if (!mimetype.equals(itemMimetype)) {
                        String mimetypes = wildcardMimeType(mimetype);
                        String itemMimetypes = wildcardMimeType(itemMimetype);
                        if (mimetypes.equals(itemMimetypes))
                            mimetype = mimetypes;
                        else
                            return "multipart/mixed";
                    }
                } else
                    mimetype = itemMimetype;
            }
        return mimetype;
    }

    @Override
    public void setFolderId(long id) {
        // -1 means the id has to be read from the folder itself
        if (id == -1) {
            id = new FileEntry(path, "").getId();
        }
        // The id is kept in the inherited total field.
        this.total = id;
    }

    @Override
    public void createFolder(String singleName, AppContext appContext) {
        // A read-only folder only shows a short toast. Otherwise the single name is passed to
        // RenameTask as a one-element array.
        if (isReadOnly()) {
            String message = appContext.getString(R.string.readonlyfolder);
            Notifier.from(appContext.getCurrentActivity()).show(message, Toast.LENGTH_SHORT);
        } else {
            String[] paths = new String[1];
            paths[0] = singleName;
            new RenameTask((AndroXplorerApp) appContext, this).executeTask(paths);
        }
    }

    @Override
    public void rename(AppContext appContext, String singleName) {
        // Same read-only guard as createFolder, but the name goes to RenameFileTask.
        if (isReadOnly()) {
            String message = appContext.getString(R.string.readonlyfolder);
            Notifier.from(appContext.getCurrentActivity()).show(message, Toast.LENGTH_SHORT);
        } else {
            String[] paths = new String[1];
            paths[0] = singleName;
            new RenameFileTask((AndroXplorerApp) appContext, this).executeTask(paths);
        }
    }

    public void createArchive(AndroXplorerApp axactivity, String newArchiveName, String newArchivePassword) {
        AXProgressArchiveCreateNew asyncTask = new AXProgressArchiveCreateNew(axactivity, this);
        // The checked items are taken now: the selection is cleared once the task is started.
        addChecked(asyncTask);
        // An empty password means no password is set on the archive.
        if (newArchivePassword.length() > 0)
            asyncTask.setPassword(newArchivePassword);
        asyncTask.execute(new String[]{newArchiveName});
    }

    /** Hands the checked items to the task; returns their count. */
    private int addChecked(ProgressTask task) {
        int result = 0;
        // Locking items, the same lock setItems holds, keeps the list from being refilled while
        // the selection is read. Null slots are skipped.
        synchronized (items) {
            for (ListItem item : items) {
                if (item != null && item.isSelected()) {
                    task.addFolderItem(item);
                    result++;
                }
            }
        }
        return result;
    }

    @Override
    public void setItems(ListItem[] items) {
        if (items != null) {
            // The list is refilled in place under its own lock. itemCount is kept equal to the new
            // list's size. A null array leaves the items unchanged.
            synchronized (this.items) {
                // The caller's array is only wrapped; addAll copies its elements, so later changes
                // to that array do not reach the list.
                List<ListItem> tempItems = Arrays.asList(items);
                this.items.clear();
                this.items.addAll(tempItems);
                this.itemCount = this.items.size();
            }
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isExtractable(AppContext aXactivity) {
        return DateFormatter.canExtract(this.path, aXactivity);
    }

    @Override
    public boolean startTask(AppContext appContext, boolean skipCheck) {
        // Only one scan runs per pane. A running scan is cancelled and its slot cleared before the
        // new one is stored and started. The method always returns false.
        int index = appContext.getFileManager().getActivePane();
        if (scanTasks[index] != null) {
            scanTasks[index].cancel(true);
            scanTasks[index] = null;
        }
        scanTasks[index] = new FileScanTask((AndroXplorerApp) appContext, skipCheck, this);
        scanTasks[index].executeTask();
        return false;
    }

    @Override
    public void cancelTask(AppContext appContext) {
        // Cancels and clears only the active pane's scan; a pane with no scan is left alone.
        int index = appContext.getFileManager().getActivePane();
        if (scanTasks[index] != null) {
            scanTasks[index].cancel(true);
            scanTasks[index] = null;
        }
    }

    @Override
    public int startMove(AppContext appContext, boolean cut) {
        // A prior task that is still pending is dropped from the registry before the new move is
        // queued.
        ProgressHolder priorItem = appContext.getFileManager().getPendingTask();
        if (priorItem != null) {
            ProgressItem progItem = ProgressRegistry.find(priorItem.getItem());
            if (progItem != null && progItem.isPending())
                ProgressRegistry.remove(progItem);
        }
        // The move is only queued. The checked items go into the task, which becomes the file
        // manager's pending task even when none were checked, and the number of items added is
        // returned.
        MoveTask task = new MoveTask((AndroXplorerApp) appContext, this);
        task.setCut(cut);
        int result = addChecked(task);
        appContext.getFileManager().setPendingTask(task);
        return result;
    }

    @Override
    public int startCompress(AppContext appContext, boolean skipCheck) {
        // Same removal of a stale pending task as in startMove.
        ProgressHolder priorItem = appContext.getFileManager().getPendingTask();
        if (priorItem != null) {
            ProgressItem progItem = ProgressRegistry.find(priorItem.getItem());
            if (progItem != null && progItem.isPending())
                ProgressRegistry.remove(progItem);
        }
        // Like a move, the compress task is queued as pending rather than executed. The count of
        // checked items is returned, and a count of zero still queues the task.
        CompressTask task = new CompressTask((AndroXplorerApp) appContext, this);
        int result = addChecked(task);
        appContext.getFileManager().setPendingTask(task);
        return result;
    }

    @Override
    public void runCompressTask(AppContext appContext) {
        // Unlike startCompress, this task runs at once. With no checked items it is destroyed
        // without executing.
        CompressFoldersTask task = new CompressFoldersTask((AndroXplorerApp) appContext);
        int result = addChecked(task);
        if (result == 0) {
            task.destroy();
        } else {
            task.execute();
        }
    }

    @Override
    public boolean startById(long id) {
        // Looks up a registered progress item by id, points its destination at this folder and
        // starts it. An unknown id returns false and changes nothing.
        ProgressItem item = ProgressRegistry.find(id);
        if (item == null)
            return false;
        item.setDestination(path);
        item.start();
        return true;
    }

    @Override
    public int startDelete(AppContext appContext, boolean skipCheck) {
        // Deletion runs at once. With nothing checked, the task is destroyed and 0 is returned;
        // otherwise the number of items handed over is returned.
        DeleteTask task = new DeleteTask((AndroXplorerApp) appContext, this);
        int result = addChecked(task);
        if (result == 0) {
            task.destroy();
            return 0;
        }
        task.execute();
        return result;
    }

    @Override
    public boolean isReadOnly() {
        // Checked anew against the folder on each call; createFolder, rename and the menu's New
        // entry all depend on it.
        return !new FileEntry(this.path, "").canWrite();
    }

    @Override
    public String getTitle(AppContext aXactivity) {
        AndroXplorerApp app = (AndroXplorerApp) aXactivity;
        // The title is the display name that PathUtils derives from the folder path.
        return PathUtils.getDisplayName(this.path, app);
    }

    @Override
    public NavigationItem[] getNavigationItems(AppContext aXactivity) {
        AndroXplorerApp axApp = (AndroXplorerApp) aXactivity;
        List<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
        AndroXplorerHomeActivity axActivity = (AndroXplorerHomeActivity) axApp.getCurrentActivity();
        if (axActivity == null) {
            return navigationItems.toArray(new FolderItem[0]);
        }

        final boolean tabletIsLandscape = UiUtils.isTabletLandscape(axActivity);

        final boolean useShares = ParsePreferences.useShares(axActivity);
        String mypath = this.path;
        // For "/sdcard/Music" the loop prepends each parent, giving "/", "/sdcard",
        // "/sdcard/Music", and stops because the parent of "/" is null. An empty path adds no
        // folder entries.
        if (mypath.length() > 0) {
            navigationItems.add(0, new FolderItem(mypath, false));
            File fentry = new File(mypath, "");
            String parentPath = fentry.getParent();

            // prepend every parent folder up to the top
            while (parentPath != null && parentPath.length() > 0) {
                navigationItems.add(0, new FolderItem(parentPath, false));
                fentry = fentry.getParentFile();
                parentPath = fentry.getParent();
            }
        }

        // Outside tablet landscape the home entry goes first and the shortcuts below are inserted
        // after it at index 1; in landscape they go to index 0.
        if (!tabletIsLandscape) {
            navigationItems.add(0, new FolderItem(Constants.HOME_PATH, false));
        }

        // Each shortcut is inserted at the same index and pushes earlier ones right, so they end
        // in reverse order: device, sdcard, storage, favorites, then network. Network appears only
        // when shares are on and the favorites page is not current. Pick mode shows no shortcuts.
        if (!axActivity.isPickMode()) {
            if (useShares && !axApp.getFileManager().getCurrentPath().equals(Constants.PAGE_FAVORITES)) {
                navigationItems.add(tabletIsLandscape ? 0 : 1, new FolderItem(Constants.PAGE_NETWORK,
                        false));
            }
            navigationItems.add(tabletIsLandscape ? 0 : 1, new FolderItem(Constants.PAGE_FAVORITES,
                    false));
            navigationItems.add(tabletIsLandscape ? 0 : 1, new FolderItem(Constants.STORAGE,
                    false));
            navigationItems.add(tabletIsLandscape ? 0 : 1, new FolderItem(Constants.SDCARD,
                    false));
            navigationItems.add(tabletIsLandscape ? 0 : 1, new FolderItem(Constants.PAGE_DEVICE,
                    false));
        }

        return navigationItems.toArray(new FolderItem[0]);
    }

    @Override
    public MenuEntry[] getMenuItems(AppContext appContext) {
        // With no current activity the menu is returned empty.
        List<MenuEntry> mainMenu = new ArrayList<MenuEntry>();
        AndroXplorerHomeActivity axActivity = (AndroXplorerHomeActivity) appContext.getCurrentActivity();

        if (axActivity != null) {

            // The extra entries appear only on phones with action bar support and no hardware menu
            // key.
            boolean showCompatMenu = UiUtils.supportsActionBar() && !UiUtils.isTablet(axActivity) && !ViewConfiguration.get(axActivity).hasPermanentMenuKey();
            boolean isThemeDark = appContext.getSettings().isDarkTheme();
            int leftRight = appContext.getFileManager().getActivePane();
            // sort entries; the active sort order gets the checked icon
            for (int cnt = 0; cnt < 4; cnt++) {
                // Sort modes 0 to 3 are compared with the active pane's setting. The dark theme
                // switches to the light icon variants, and each label and id come from
                // getSortLabel and getSortMenuId.
                int iconid = 0;
                if (cnt == appContext.getSettings().getSortMode(leftRight)) {
                    iconid = isThemeDark ? R.drawable.ic_title_select_all_light : R.drawable.ic_title_select_all;
                } else {
                    iconid = isThemeDark ? R.drawable.ic_title_deselect_all_light : R.drawable.ic_title_deselect_all;
                }
                int menuItemId = getSortMenuId(cnt);
                String menuItemName = getSortLabel((AndroXplorerApp) appContext, cnt);
                mainMenu.add(new MenuEntry(menuItemName, menuItemId, iconid));
            }

            if (showCompatMenu) {
                // "New" is offered only when the folder can be written.
                if (!isReadOnly()) {
                    String menuItemName = appContext.getString(R.string.menu_bar_new);
                    int menuItemId = R.id.menu_new;
                    int iconid = isThemeDark ? R.drawable.ic_action_add_light : R.drawable.ic_action_add;
                    mainMenu.add(new MenuEntry(menuItemName, menuItemId, iconid));
                }
                // Views, Help, Settings and About follow in that order, each with its light icon
                // on the dark theme.
                String menuItemName = appContext.getString(R.string.action_bar_views);
                int menuItemId = R.id.menu_view;
                int iconid = isThemeDark ? R.drawable.ic_action_view_light : R.drawable.ic_action_view;
                mainMenu.add(new MenuEntry(menuItemName, menuItemId, iconid));

                menuItemName = appContext.getString(R.string.menu_bar_help);
                menuItemId = R.id.menu_help;
                iconid = isThemeDark ? R.drawable.ic_action_help_light : R.drawable.ic_action_help;
                mainMenu.add(new MenuEntry(menuItemName, menuItemId, iconid));

                menuItemName = appContext.getString(R.string.menu_settings);
                menuItemId = R.id.menu_settings;
                iconid = isThemeDark ? R.drawable.ic_action_settings_light : R.drawable.ic_action_settings;
                mainMenu.add(new MenuEntry(menuItemName, menuItemId, iconid));
                menuItemName = appContext.getString(R.string.menu_info);
                menuItemId = R.id.menu_about;
                iconid = isThemeDark ? R.drawable.ic_action_info_light : R.drawable.ic_action_info;
                mainMenu.add(new MenuEntry(menuItemName, menuItemId, iconid));
            }
        }
        return mainMenu.toArray(new MenuEntry[0]);
    }
}
