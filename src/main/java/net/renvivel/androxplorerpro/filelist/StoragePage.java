/*
 * Lists the saved network servers under PAGE_NETWORK. LoadServersTask fills the page through
 * setItems, deletion gathers the selected servers into a DeleteServersTask, and findItemByPath
 * looks up a server by its location. The page also builds its own menu: four sort entries, with
 * the entry for the active pane's sort mode marked, plus action entries on phones that use an
 * action bar and have no hardware menu key. Navigation ends in the device page rather than the
 * network page itself.
 */
package net.renvivel.androxplorerpro.filelist;

import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.renvivel.androxplorerbase.model.FolderItem;
import net.renvivel.androxplorerbase.items.MenuEntry;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.AppUtils;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.progress.DeleteServersTask;
import net.renvivel.androxplorerpro.tasks.LoadServersTask;
import net.renvivel.androxplorerpro.ui.PageTitles;

public class StoragePage extends AbstractFileList {
    private LoadServersTask loadTask;
    
    public StoragePage() {
        super(Constants.PAGE_NETWORK);
    }
    
    @Override
    public void setFolderId( long folderId ) {
        // -1 asks for a fresh id from AppUtils.newId(); any other value is stored in total.
        if ( folderId == -1 )
            total = AppUtils.newId();
        else
            total = folderId;
    }
    
    @Override
    public void rename( AppContext ctx, String targetPath ) {

    }

    @Override
    public void setItems(ListItem[] items2) {
        // A null array keeps the old items; the swap happens under the items lock that startDelete
        // and findItemByPath also hold.
        if ( items2 != null ) {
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
        // Cancels any running load so only one LoadServersTask per page fills the list.
        if ( loadTask != null ) {
            loadTask.cancel( true );
            loadTask = null;
        }
        
        loadTask = new LoadServersTask( (AndroXplorerApp)ctx, this );
        loadTask.start();
        
        return false;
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
        // selected.
        DeleteServersTask delTask = new DeleteServersTask( (AndroXplorerApp)ctx, this );
        
        synchronized (items) {
            Iterator<ListItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                ListItem item = iterator.next();
                if ( item != null && item.isSelected()) {
                    delTask.addFolderItem(item);
                    taskcount++;
                }
            }
        }
        // Returns the number of servers queued; zero means no delete task was run.
        if ( taskcount == 0 ) {
            delTask.destroy();
            taskcount = 0;
        } else
            delTask.execute();
        
        return taskcount;
    }

    @Override
    public String getTitle(AppContext ctx) {
        return PageTitles.getTitle(Constants.PAGE_NETWORK, (AndroXplorerApp)ctx);
    }
 
    /**
     * Returns the first item whose location equals the path exactly (case-sensitive), or null if
     * none matches.
     */
    public ListItem findItemByPath( String path ) {
        synchronized (items) {
            Iterator<ListItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                ListItem sItem = iterator.next();
                // Each item is cast to ServerEntry, so the list must hold only ServerEntry objects
                // or a ClassCastException is thrown.
                if ( ((ServerEntry)sItem).getLocation().equals(path) )
                    return sItem;
            }
        }
        return null;    
    }

    @Override
    public NavigationItem[] getNavigationItems(AppContext ctx) {
        AndroXplorerApp ctxt = (AndroXplorerApp)ctx;

        String currhomePath = ctxt.getFileManager().getHomePath();
        List<NavigationItem> navigationList = new ArrayList<NavigationItem>();
        AndroXplorerHomeActivity currActivity = (AndroXplorerHomeActivity)ctxt.getCurrentActivity();
        // Without an activity pick mode can't be checked, so an empty array is returned.
        if ( currActivity == null )
            return navigationList.toArray(new FolderItem[0]);

        boolean isTablet = UiUtils.isTablet(currActivity);

        // Home path chain root first, e.g. "/sdcard/Download" gives "/", "/sdcard",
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
        // The device entry, not the network entry, is appended after the home chain.
        navigationList.add( new FolderItem( Constants.PAGE_DEVICE, false )  );
        if ( !isTablet )
            navigationList.add( 0, new FolderItem( Constants.HOME_PATH, false )  );

        // each insert goes before the previous one, so the pages end up in reverse order
        if (!currActivity.isPickMode()) {
            // On a phone outside pick mode the list reads Home, Shortcuts, Tools, Favorites, the
            // home chain, Device.
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_FAVORITES, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_TOOLS, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_SHORTCUTS, false )  );
        }

        return navigationList.toArray(new FolderItem[0]);
    }
    
    @Override
    public MenuEntry[] getMenuItems(AppContext ctx) {
        List<MenuEntry> mList = new ArrayList<MenuEntry>();
        AndroXplorerHomeActivity currActivity = (AndroXplorerHomeActivity) ctx.getCurrentActivity();
        
        if (currActivity != null) {
            // Action entries go into this list only on phones that support an action bar and have
            // no permanent menu key, where no hardware menu is available to show them.
            boolean showMenuArea = ( (UiUtils.supportsActionBar() && !UiUtils.isTablet(currActivity) && !ViewConfiguration.get(currActivity).hasPermanentMenuKey() ) );
            boolean darkTheme = ctx.getSettings().isDarkTheme();

            // Sort modes are kept per pane, so the marked entry follows the active pane.
            int pane = ctx.getFileManager().getActivePane();

            // Sort modes 0 to 3 each get one entry; if the pane's sort mode is 2, entry 2 gets the
            // select-all icon and the other three the deselect-all icon.
            for( int a = 0; a < 4; a++) {
                int recID;
                if ( a == ctx.getSettings().getSortMode(pane) ) { 
                    // Dark theme picks the "_light" variant of each icon.
                    recID = darkTheme ? R.drawable.ic_title_select_all_light: R.drawable.ic_title_select_all;
                } else {
                    recID = darkTheme ? R.drawable.ic_title_deselect_all_light: R.drawable.ic_title_deselect_all;
                }
                // The menu id and label both come from the index a, so the entry order follows the
                // sort mode numbering.
                int menuId = getSortMenuId(a);
                String title = getSortLabel( (AndroXplorerApp)ctx, a );
                mList.add( new MenuEntry( title, menuId, recID ) );
            }
            
            // Five action entries follow the sort entries in a fixed order: new, view, help,
            // settings, about.
            if ( showMenuArea ) {
                String newTitle = ctx.getString( R.string.menu_bar_new );
                mList.add( new MenuEntry( newTitle, R.id.menu_new, darkTheme ? R.drawable.ic_action_add_light: R.drawable.ic_action_add ) );

                String viewTitle = ctx.getString( R.string.action_bar_views );
                mList.add( new MenuEntry( viewTitle, R.id.menu_view, darkTheme ? R.drawable.ic_action_view_light: R.drawable.ic_action_view ) );
                 
                String helpTitle = ctx.getString( R.string.menu_bar_help );
                mList.add( new MenuEntry( helpTitle, R.id.menu_help, darkTheme ? R.drawable.ic_action_help_light: R.drawable.ic_action_help ) );

                String settingsTitle = ctx.getString( R.string.menu_settings );
                mList.add( new MenuEntry( settingsTitle, R.id.menu_settings, darkTheme ? R.drawable.ic_action_settings_light: R.drawable.ic_action_settings ) );
                 
                String infoTitle = ctx.getString( R.string.menu_info );
                mList.add( new MenuEntry( infoTitle, R.id.menu_about, darkTheme ? R.drawable.ic_action_info_light: R.drawable.ic_action_info ) );
            }
        }

        // With no current activity the array is empty.
        return mList.toArray(new MenuEntry[0]);
    }

    @Override
    public boolean refreshNeeded() {
       return false;
    }
}
