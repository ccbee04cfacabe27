/*
 * Builds the sorted list of app items for the apps listing from AppRegistry and hands it to an
 * ItemProvider host. The background step first calls needsRefresh, which also reads the active
 * pane's sort settings; the list is rebuilt only when that returns true, and otherwise the host
 * keeps what it has. Each progress publish routes to showLoading. The result and cancel callbacks
 * then push the items and count to the host, the home activity and the listener.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.filelist.AppItem;
import net.renvivel.androxplorerpro.services.AXAppsCacheService;
import net.renvivel.androxplorerpro.services.AppRegistry;

public class AppsLoadTask extends AppTask
{
    private ItemProvider host;
    private ListItem[] items;
    private int sortKey;
    private boolean sortDescending;
    /**
     * Set when needsRefresh finds the registry has no update time yet and starts the cache
     * service. While it stays true the listener gets no onFolderLoaded call, and a rebuild clears
     * it.
     */
    private boolean refreshed = false;
   
    public AppsLoadTask(AndroXplorerApp owner, ItemProvider host)
    {
        super(owner);
        this.host = host;
    }

    /**
     * Returns true when the host's list is stale: its timestamp is older than the registry's last
     * update, it holds fewer items than the registry, or its icon theme differs from the setting.
     * A null host never refreshes. A last update of 0 starts the cache service, shows loading and
     * returns false without rebuilding.
     */
    private boolean needsRefresh()
    {
    	boolean result = false;
    	int mode = app.getFileManager().getActivePane();
    	sortKey = app.getSettings().getSortMode(mode);
    	sortDescending = app.getSettings().isSortDescending(mode);
    	if(host!=null)
    	{
    		if (AppRegistry.getLastUpdate() == 0)
    		{
    			AXAppsCacheService.start(app.getCurrentActivity(), true);
    			publishProgress(new Void[0]);
    			refreshed = true;
    		} else if (host.getTimestamp() < AppRegistry.getLastUpdate())
    			result = true;
    		else if (host.getItemCount() < AppRegistry.getCount())
    			result = true;    				
    		else if(host.getIconTheme().equals(app.getSettings().getIconTheme()) == false)
    			result = true;
    	}
    	return result;
    }
    
    @Override
    public void onPreExecute()
    {
    }

    @SuppressWarnings("boxing")
    public Boolean runInBackground(Void... args)
    {
    	// Entries with a null ResolveInfo or an empty source directory are skipped, so the built
    	// list can be shorter than the registry count. Returns true only when a list was built.
    	boolean result = false;
	if (needsRefresh())
	{		    
		    publishProgress(new Void[0]);
		    refreshed = false;
		    host.setLoading(true);
	    	Context context = app.getApplicationContext();
	    	PackageManager pm =  context.getPackageManager();
	    	int count = AppRegistry.getCount();
	    	Vector<ListItem> vector = new Vector<ListItem>();
	    	for( int index=0; index < count; index++)
	    	{
	    		ResolveInfo info = (ResolveInfo) AppRegistry.apps.valueAt(index);
	    		if (info == null)
	    			continue;
	    		String sourceDir = info.activityInfo.applicationInfo.sourceDir;
	    		if(sourceDir == null || sourceDir.length() == 0)
	    			continue;
	    		AppItem ai = new AppItem(info, host);
	    		ai.setLabel(pm.getApplicationLabel(info.activityInfo.applicationInfo).toString());
	    		vector.add(ai);
	    	}
	    	AppItem aitems[] = new AppItem[vector.size()];
	        vector.toArray(aitems);
    		Arrays.sort(aitems, new ItemComparator(sortKey, sortDescending));
    		items = aitems;
    		// Recording the registry's update time makes the next needsRefresh see the host as
    		// current, unless the count or theme check still fails.
    		host.setTimestamp(AppRegistry.getLastUpdate());
			// An empty result starts the cache service again, so a registry that filled without
			// usable entries is reloaded.
			if (items.length == 0)
			    AXAppsCacheService.start(app.getCurrentActivity(), true);
			host.setLoading(false);
			result = true;	
	}
	return result;
    }
    
    // Untyped callbacks from AppTask forward to the typed handlers
    @Override
    public Object doInBackground(Object... args)
    {
    	return runInBackground((Void[]) args);
    }
    
    public void showLoading(Void... args)
    {
    	ListingListener listener = getListener();
    	if (listener != null)
    	    listener.onPathLoading(Constants.APPS_PATH);
    }
    
    @Override
    public void onProgressUpdate(Object... args)
    {
    	showLoading((Void[]) args);
    }
    
    @SuppressWarnings("boxing")
	public void onResult(Boolean b)
    {
       	host.setLoading(false);
    	// When no rebuild happened, items is null here and the host keeps its items and count.
    	host.setItems(items);
    	// Falls back to the host's current count when nothing was rebuilt. onCancelled below
    	// reports 0 in that case instead.
    	int num = host.getItemCount();
    	if (items != null)
    		num = items.length;
    	AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
    	if(activity != null)
    	    activity.updateListingCount(Constants.APPS_PATH, num, true);
    	ListingListener listener = getListener();
    	if (listener != null)
    	{
    	    if (!refreshed)
    	    {
    	    	// The icon theme is recorded only after a rebuild, so a theme change keeps
    	    	// needsRefresh true until a rebuild succeeds.
    	    	if(b)
    	    	    host.setIconTheme(app.getSettings().getIconTheme());
    	    	listener.onFolderLoaded(Constants.APPS_PATH, num, b);
    	    }
    	}
    }
    
    @Override
    public void onPostExecute(Object result)
    {
    	onResult((Boolean) result);
    }
    
    @Override
    @SuppressWarnings("boxing")
	public void onCancelled()
    {
       	// A cancel still hands the host whatever items exist, which is null when no rebuild
       	// finished.
       	host.setLoading(false);
    	host.setItems(items);
    	int num = 0;
    	if (items != null)
    		num = items.length;
    	AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
    	if(activity != null)
    	    activity.updateListingCount(Constants.APPS_PATH, num, true);
    	ListingListener listener = getListener();
    	if (listener != null)
    	{
    	    if (!refreshed)
    	    	listener.onFolderLoaded(Constants.APPS_PATH, num, false);
    	}   	
    }
}
