/*
 * Opens a password database for a DbLoadable host and turns the children of its root node into
 * sorted entry items. loadSettings copies the sort settings and the host's stored path, password,
 * root, database, info and encryption flag into the task's fields. runInBackground opens a new
 * Database only when the host had none, then buildItems fills items from root. onResult hands
 * items and this task back to the host and reports the item count to the listener; a failed open
 * shows a short notice and yields false.
 */
package net.renvivel.androxplorerpro.tasks;

import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.errors.OperationException;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archive.ArchiveFile;
import net.renvivel.androxplorerpro.archive.ArchiveFolder;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.archive.DbInfo;
import net.renvivel.androxplorerpro.archive.DbRootNode;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.filelist.ArchiveEntryItem;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.parser.errors.DatabaseFormatException;

public class DatabaseLoadTask extends AppTask
{
    private DbLoadable host;
    public String path;
    public String dbPath;
    public String dbPassword;
    public boolean encrypted;
    public ArchiveNode root;
    public Database database;
    public DbInfo info;
    private ListItem[] items;
    private int sortKey;
    private boolean sortDescending;
    
    public DatabaseLoadTask(AndroXplorerApp owner, ItemProvider host)
    {
	super(owner);
	this.host = (DbLoadable) host;
	this.path = host.getPath();
    }
    
    @SuppressWarnings("boxing")
    private boolean loadSettings()
    {
	int mode = app.getFileManager().getActivePane();
	sortKey = app.getSettings().getSortMode(mode);
	sortDescending = app.getSettings().isSortDescending(mode);
	dbPath = host.getPath();
	dbPassword = host.getPassword();
	root = host.getRootNode();
	database = host.getDatabase();
	info = host.getDbInfo();
	encrypted = host.isEncrypted();
	return true;
    }
    
    /**
     * Children that are null or named "Times" are skipped. A folder's label comes from its Title
     * field and any other node's from its Name string, and a child with a null or empty label is
     * dropped. The label only filters and is not passed to the item. Files get an icon from
     * IconResolver based on their encryption flag, and all other nodes get the plain entry icon.
     */
    @SuppressWarnings({ "boxing", "unchecked" })
    private void buildItems()
    {
	int numItems = root.children.size();
        Vector<ListItem> vector = new Vector<ListItem>();
        for(int i=0; i<numItems; i++)
        {
            ArchiveNode item = root.children.get(i);
            if(item==null || item.name.equals("Times"))
            	continue;
            String s;
            if(item instanceof ArchiveFolder)
            {
            	ArchiveFolder folder = (ArchiveFolder) item;
            	s = folder.getField("Title").getValue();
            } else {
            	s = item.getString("Name");
            }
            if(s == null || s.length() == 0)
            	continue;
            boolean enc = false;
            if(item instanceof ArchiveFile)
            	enc = ((ArchiveFile) item).isEncrypted();
            int res = R.drawable.ic_pass_entry;
            if(item instanceof ArchiveFile)
            	res = IconResolver.forEntry(enc, app);            
            ArchiveEntryItem ai = new ArchiveEntryItem(item, res);
            vector.add(ai);
        }
        ArchiveEntryItem aitems[] = new ArchiveEntryItem[vector.size()];
        vector.toArray(aitems);
	Arrays.sort(aitems, new ItemComparator(sortKey, sortDescending));
	items = aitems;
    }
    
    /**
     * Replaces database with a new instance and asks it for a DbInfo; on success, root becomes the
     * tree under the info's "Root" entry. A null info, or any IOException, DatabaseFormatException
     * or OperationException, gives false with root unchanged.
     */
    private boolean openDatabase()
    {
	boolean result = false;
	database = new Database();
	try
	{
	    info = database.open(dbPath, dbPassword, path, encrypted);
	    if(info != null)
	    {
		DbRootNode dbroot = (DbRootNode) info.get("Root");
		root = dbroot.getRoot();
		result = true;
	    } else 
		result = false;
	} catch (IOException e)
	{ 
	} catch (DatabaseFormatException e)
	{
	} catch (OperationException e)
	{
	}
	return result;
    }
    
    public Boolean runInBackground(Void... args)
    {
	loadSettings();
	host.setLoading(true);
	// A database taken from the host by loadSettings is reused, so the file is opened only when
	// the host holds none.
	if(database == null)
	{
	    if(openDatabase() == false)
	    {
	        String error = app.getString(R.string.database_file_open_unsuccessful);
		Notifier  notifier = Notifier.from(app.getCurrentActivity());
		notifier.show(error, Toast.LENGTH_SHORT);
		// openDatabase had already stored a new instance here. Resetting it keeps the failed
		// instance off the task.
		database = null;
		return false;
	    }
	}
	// Root can still be null when the host had a database but no root node; then no items are
	// built and the result is false.
	if(root != null)
	{
	    buildItems();
	    return true;
	} else
	    return false;
    }
    
    // Untyped callbacks from AppTask forward to the typed handlers
    @Override
    public Object doInBackground(Object... args)
    {
	return runInBackground((Void[]) args);
    }
    
    @Override
    public void onPreExecute()
    {
	// onPathLoading is sent only for a host with no entries yet. Reloading a filled host stays
	// silent until the result arrives.
	if (host.getItemCount() == 0)
	{
	    ListingListener listener = getListener();
	    if ( listener != null)
		listener.onPathLoading(path);
	}   
    }
    
    /**
     * This task publishes no progress, so the typed handler has nothing to do.
     */
    public void onProgressUpdate(Integer... args) { }
    
    @Override
    public void onProgressUpdate(Object... args)
    {
	onProgressUpdate((Integer[]) args);
    }
    
    @SuppressWarnings("boxing")
    public void onResult(Boolean b)
    {
	host.setLoading(false);
	host.setItems(items, this);
	
        ListingListener listener = getListener();
    	if (listener != null)
    	{
    		// Show-hidden, icon theme and a timestamp of -1 are recorded only on success. A failed
    		// load still reaches the listener, with a count of 0 when items was never built.
    		if (b)
    		{
    		    host.setShowHidden(app.getSettings().isShowHidden());
    		    host.setIconTheme(app.getSettings().getIconTheme());
    		    host.setTimestamp(-1);
    		}
    		listener.onFolderLoaded(path, (items!=null)?items.length:0, b);
    	}
    }
    
    @Override
    public void onPostExecute(Object result)
    {
	onResult((Boolean) result);
    }
    
    @Override
    public void onCancelled()
    {
	// A cancel leaves the host's items untouched and tells the listener the path is unloaded
	// rather than loaded.
	host.setLoading(false);
	ListingListener listener = getListener();
	if (listener != null)
	    listener.onFolderUnloaded(path);
    }
    
}
