/*
 * Lists the user's saved shortcuts under PAGE_SHORTCUTS. LoadShortcutsTask fills the page through
 * setItems, which replaces the item list under its lock. Deletion gathers the selected items into
 * one DeleteShortcutsTask. Compress, move and start-by-id do nothing and report zero or false, the
 * parent path is empty and no refresh is reported. Navigation shows the home path chain, then the
 * shortcuts entry, plus home and other pages depending on tablet layout and pick mode.
 */
package net.renvivel.androxplorerpro.filelist;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.renvivel.androxplorerbase.model.FolderItem;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.AppUtils;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.progress.DeleteShortcutsTask;
import net.renvivel.androxplorerpro.tasks.LoadShortcutsTask;

public class ShortcutsPage extends AbstractFileList {
    /**
     * One task per page instance, unlike the static per-pane array in RemotePage.
     */
    private LoadShortcutsTask loadTask;
    
    public ShortcutsPage() {
        super(Constants.PAGE_SHORTCUTS);
    }
    
    @Override
    public void setFolderId( long folderId ) {
        // -1 asks for a fresh id from AppUtils.newId(); any other value is stored as given in
        // total.
        if ( folderId == -1 )
            total = AppUtils.newId();
        else
            total = folderId;
    }
    
    @Override
    public void setItems(ListItem[] items2) {
        // A null array is ignored and the old items stay; an empty array clears the list.
        if ( items2 != null ) {
            // Holds the same lock that startDelete takes while iterating, so a reload can't change
            // the list during selection.
            synchronized (items) {
                List<? extends ListItem> list = Arrays.asList(items2);
                items.clear();
                items.addAll(list);
                itemCount = items.size();              
            }
        }

    }
    
    @Override
    public boolean startTask(AppContext ctx, boolean bGetMedia) {
        // Cancels the previous load so only the newest task fills the items.
        if ( loadTask != null ) {
            loadTask.cancel( true );
            loadTask = null;
        }
        
        loadTask = new LoadShortcutsTask( (AndroXplorerApp)ctx, this );
        loadTask.start();
        
        return true;
    }

    @Override
    public int startCompress(AppContext ctx, boolean delSource) {
        return 0;
    }

    @Override
    public void onDestroy() {

        
    }

    @Override
    public boolean startById(long id) {
        return false;
    }

    @Override
    public int startMove(AppContext ctx, boolean canUndo) {
        return 0;
    }

    @Override
    public int startDelete(AppContext ctx, boolean canUndo) {
        int taskcount = 0;
        // The task is created before the selection is known and destroyed below if nothing was
        // added.
        DeleteShortcutsTask delTask = new DeleteShortcutsTask( (AndroXplorerApp)ctx, this );
        
        synchronized (items) {
            Iterator<ListItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                ListItem item = iterator.next();
                // Null entries and unselected items are skipped.
                if ( item != null && item.isSelected()) {
                    delTask.addFolderItem(item);
                    taskcount++;
                }
            }
        }
        // Returns the number of items queued; zero means no delete task was run.
        if ( taskcount == 0 ) {
            delTask.destroy();
            taskcount = 0;
        } else
            delTask.execute();
        
        return taskcount;
    }

    @Override
    public String getTitle(AppContext ctx) {
        return ctx.getString( R.string.home_myshortcuts );
    }
    
    @Override
    public String getParentPath() {
        return "";
    }

    @Override
    public NavigationItem[] getNavigationItems(AppContext ctx) {
        AndroXplorerApp ctxt = (AndroXplorerApp)ctx;

        List<NavigationItem> navigationList = new ArrayList<NavigationItem>();
        AndroXplorerHomeActivity currActivity = (AndroXplorerHomeActivity)ctxt.getCurrentActivity();
        // Without an activity pick mode can't be checked, so an empty array is returned.
        if ( currActivity == null ) {
            return navigationList.toArray(new FolderItem[0]);
        }
        boolean isTablet = UiUtils.isTablet(currActivity);
        boolean hasExt = AppUtils.hasExternalStorage(currActivity);
        String currhomePath = ctx.getFileManager().getHomePath();

        // Builds the home path chain root first, as in RemotePage, e.g. "/", "/sdcard",
        // "/sdcard/Download".
        if ( currhomePath.length() > 0 ) {
            navigationList.add( new FolderItem( currhomePath, false )  );
            File test = new File( currhomePath, "" );
            String parent = test.getParent();
            while (parent != null && parent.length() > 0) {
                navigationList.add(0, new FolderItem( parent, false ) );
                test = test.getParentFile();
                parent = test.getParent();
            }
        }

        // Added after the home chain, so the shortcuts entry ends the list.
        navigationList.add( new FolderItem( Constants.PAGE_SHORTCUTS, false )  );
        if ( !isTablet )
            navigationList.add( 0, new FolderItem( Constants.HOME_PATH, false )  );
        
        // each insert goes before the previous one, so the pages end up in reverse order
        if (!currActivity.isPickMode()) {
            // On a phone outside pick mode with external storage the list reads Home, Tools,
            // Favorites, Device, the home chain, Shortcuts.
            if ( hasExt )
                navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_DEVICE, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_FAVORITES, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_TOOLS, false )  );
        }
        return navigationList.toArray(new FolderItem[0]);
    }

    @Override
    public boolean refreshNeeded() {
        return false;
    }
    
}
