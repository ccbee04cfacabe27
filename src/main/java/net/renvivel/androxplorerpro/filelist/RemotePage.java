/*
 * Shows an SMB network folder as a page. The constructor takes the user, password and domain from
 * the path and builds NTLM credentials for the SmbFile objects made from that path. Loading is
 * handed to a DirectoryLoadTask, kept in a static array with one slot per pane, so a new load on a
 * pane cancels the one running there from any RemotePage instance. Navigation items list the local
 * home path's ancestors, then the SMB path's ancestors down to the SMB root, then fixed page
 * entries. At the SMB root, or when the URL is malformed, the parent path becomes the network
 * page.
 */
package net.renvivel.androxplorerpro.filelist;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.model.FolderItem;
import net.renvivel.androxplorerbase.api.NavigationItem;
import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.UrlUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.FileManager;
import net.renvivel.androxplorerpro.tasks.DirectoryLoadTask;

public class RemotePage extends FolderOperations {
    /**
     * Static and indexed by pane, so all RemotePage instances share it and each pane holds at most
     * one load task.
     */
    private static DirectoryLoadTask[] loadTasks = new DirectoryLoadTask[FileManager.PANE_COUNT];
    /**
     * Stays null when parseCredentials returns false.
     */
    protected NtlmPasswordAuthentication credentials;

    public RemotePage(String path) {
        super(path);

        // user, password, domain
        String[] userDetails = new String[3];
        // Every slot starts as an empty string, and an empty domain slot selects the null-domain
        // constructor below.
        userDetails[2] = "";
        userDetails[1] = "";
        userDetails[0] = "";
        // The nested if has no braces, so the else belongs to the domain-length check; credentials
        // are set only when parsing succeeds.
        if (UrlUtils.parseCredentials( path, userDetails ))
            if (userDetails[2].length() == 0)
                credentials = new NtlmPasswordAuthentication(null, userDetails[0], userDetails[1]);
            else
                credentials = new NtlmPasswordAuthentication(userDetails[2], userDetails[0], userDetails[1]);
    }

    @Override
    public void setFolderId( long folderId ) {
        super.setFolderId(folderId);
    }

    @Override
    public boolean startTask(AppContext ctx, boolean bGetMedia) {
        // Uses the active pane as the slot, so a load on one pane never cancels the other pane's
        // load.
        int pane = ctx.getFileManager().getActivePane(); 
        if ( loadTasks[pane] != null ) {
            loadTasks[pane].cancel( true );
            loadTasks[pane] = null;
        }
        
        loadTasks[pane] = new DirectoryLoadTask( (AndroXplorerApp)ctx, bGetMedia, this );
        loadTasks[pane].start();
        
        return false;
    }
    
    @Override
    public void cancelTask(AppContext ctx) {
        // Cancels only the active pane's task and clears its slot, so a later startTask begins
        // from an empty slot.
        int pane = ctx.getFileManager().getActivePane(); 
        if ( loadTasks[pane] != null ) {
            loadTasks[pane].cancel( true );
            loadTasks[pane] = null;
        }       
    }

    @Override
    public NavigationItem[] getNavigationItems(AppContext ctx) {
        AndroXplorerApp ctxt = (AndroXplorerApp)ctx;

        List<NavigationItem> navigationList = new ArrayList<NavigationItem>();
        AndroXplorerHomeActivity currActivity = (AndroXplorerHomeActivity)ctxt.getCurrentActivity();
        if ( currActivity == null ) {
            return navigationList.toArray(new FolderItem[0]);
        }
        String currhomePath = ctx.getFileManager().getHomePath();

        int navIdx = 0;

        // With home "/sdcard/Download" the list becomes "/", "/sdcard", "/sdcard/Download" and
        // navIdx ends at 3, just after the home chain.
        if ( currhomePath.length() > 0 ) {
            navigationList.add( new FolderItem( currhomePath, false )  );
            File test = new File( currhomePath, "" );
            String parent = test.getParent();
            navIdx = 1;
            while (parent != null && parent.length() > 0) {
                navigationList.add(0, new FolderItem( parent, false ) );
                test = test.getParentFile();
                parent = test.getParent();
                navIdx++;
            }
        }
        String location = this.path;
        boolean isTablet = UiUtils.isTablet( ctx.getCurrentActivity() );
        if ( location.length() > 0 ) {
            // Each ancestor below is inserted at the same navIdx, so it lands before its child and
            // the SMB chain reads root to leaf.
            navigationList.add( navIdx, new FolderItem( location, false )  );         
            
            // If the location is malformed, the exception is swallowed and the list keeps the
            // location entry and any ancestors already added.
            try {
                SmbFile test = new SmbFile( location, credentials );
                String parent = test.getParent();
                // The loop stops once the parent equals Constants.SMB_ROOT, ignoring case, so the
                // root itself is never added.
                while (parent.compareToIgnoreCase(Constants.SMB_ROOT) != 0) {
                    navigationList.add( navIdx, new FolderItem( parent, false ) );
                    // Built from the parent string alone, without the credentials.
                    test = new SmbFile( test.getParent() );
                    parent = test.getParent();
                }                
            } catch ( MalformedURLException e ){
            }                    

        }
        if ( !isTablet )
            navigationList.add( 0, new FolderItem( Constants.HOME_PATH, false )  );
        
        if ( !currActivity.isPickMode() ) {
            // Repeated inserts at one index push the earlier ones down, so the final order from
            // that index is Shortcuts, Tools, Favorites, Network; on phones that index is 1, after
            // the home entry.
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_NETWORK, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_FAVORITES, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_TOOLS, false )  );
            navigationList.add( isTablet ? 0: 1, new FolderItem( Constants.PAGE_SHORTCUTS, false )  );
        }
        
        return navigationList.toArray(new FolderItem[0]);
    }

    @Override
    public String getParentPath() {
        String runPath;

        try {
            SmbFile test = new SmbFile( path, credentials );
            runPath = test.getParent();
            // The SMB root maps to the network page instead of an SMB URL.
            if ( runPath.compareToIgnoreCase(Constants.SMB_ROOT) == 0 )
                runPath = Constants.PAGE_NETWORK;
        } catch ( MalformedURLException e ){
            runPath = Constants.PAGE_NETWORK;
        }
        return runPath;
    }

    @Override
    public boolean refreshNeeded() {
        return refreshPending;
    }

}
