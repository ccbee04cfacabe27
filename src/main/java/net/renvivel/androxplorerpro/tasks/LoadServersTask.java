/*
 * Loads the saved network servers from the server content provider, sorts them and hands them to
 * the item listing for the network page. doInBackground skips all work unless isStale reports a
 * change. That happens when the listing's timestamp is older than the provider's last update time,
 * or when its icon theme differs from the current setting. The loaded array is kept in servers.
 * onPostExecute or onCancelled pass it to the listing and report the count to the home activity
 * and the listener.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.provider.ServerProvider;

public class LoadServersTask extends AppTask<Void, Void, Boolean> {
	/**
	 * Stays null when doInBackground returns before loading. setItems then receives null and the
	 * reported count is 0.
	 */
	private ListItem[] servers;
	private ItemProvider listing;
	private int sortMode;
	private boolean sortReverse;

	public LoadServersTask(AndroXplorerApp app, ItemProvider listing) {
		super(app);
		this.listing = listing;
	}

	/**
	 * Example: a listing stamped 100 against a provider update time of 150 is stale. So is a
	 * listing drawn with an icon theme other than the current setting.
	 */
	private boolean isStale() {
		if ((listing.getTimestamp() < ServerProvider.lastUpdateTime())
				|| (!listing.getIconTheme().equals(app.getSettings().getIconTheme())))
			return true;
		else
			return false;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onPostExecute(Boolean success) {
		listing.setLoading(false);
		listing.setItems(servers);
		int count = 0;
		if (servers != null)
			count = servers.length;
		AndroXplorerHomeActivity axha = (AndroXplorerHomeActivity) app.getCurrentActivity();
		if (axha != null)
			axha.updateListingCount(Constants.PAGE_NETWORK, count, true);
		ListingListener listener = getListener();
		if (listener != null) {
			// Only a load that returns true records the current theme, so an empty or skipped load
			// leaves the theme comparison in isStale unchanged.
			if (success)
				listing.setIconTheme(app.getSettings().getIconTheme());
			listener.onFolderLoaded(Constants.PAGE_NETWORK, count, success);
		}
	}

	@Override
	public void onProgressUpdate(Void... values) {
		ListingListener listener = getListener();
		if (listener != null)
			listener.onPathLoading(Constants.PAGE_NETWORK);
	}

	@Override
	public Boolean doInBackground(Void... params) {
		// Returning here leaves servers null, so onPostExecute shows an empty listing with count
		// 0.
		if (!isStale())
			return false;
		publishProgress();
		listing.setLoading(true);
		listing.setItemCount(0);
		ContentResolver cr = app.getCurrentActivity().getContentResolver();
		String[] projection = new String[] { "server__id",
				"server_name", "server_user_name",
				"server_password", "server_path",
				"server_lastupdatetime", "server_domain",
				"server_anonymous" };
		// Rows arrive in ascending server__id order; the sort further down decides the order
		// shown.
		Cursor cs = cr.query(ServerProvider.CONTENT_URI, projection, null, null,
				"server__id ASC");
		Vector<ListItem> ves = new Vector<ListItem>();
		// A null cursor returns false with servers still null; onPostExecute clears the loading
		// flag.
		if (cs == null)
			return false;
		if (cs.moveToFirst()) {
			do {
				// The icon id depends only on the current theme, so every server row gets the same
				// icon.
				int iconresid = ResourceIds.getIcon(ItemType.AXTI_SERVERS,
						app.getSettings().getIconTheme());
				ServerEntry ve = new ServerEntry(cs, iconresid);
				ves.add(ve);
			} while (cs.moveToNext());
		}
		cs.close();
		// An empty result still records the provider's update time, so isStale stays false until
		// the provider changes again. It returns false, though, so the icon theme is not recorded.
		if (ves.size() == 0) {
			servers = new ListItem[0];
			listing.setTimestamp(ServerProvider.lastUpdateTime());
			listing.setLoading(false);
			return false;
		}
		ListItem[] tmp = new ServerEntry[ves.size()];
		ves.toArray(tmp);
		// Sort settings are read from the pane that is active when the load runs.
		sortMode = app.getSettings().getSortMode(app.getFileManager().getActivePane());
		sortReverse = app.getSettings().isSortDescending(app.getFileManager().getActivePane());
		Arrays.sort(tmp, new ItemComparator(sortMode, sortReverse));
		servers = tmp;
		listing.setTimestamp(ServerProvider.lastUpdateTime());
		listing.setLoading(false);
		return true;
	}

	@Override
	public void onCancelled() {
		// Mirrors onPostExecute but always reports failure and never records the icon theme.
		listing.setLoading(false);
		listing.setItems(servers);
		int count = 0;
		if (servers != null)
			count = servers.length;
		AndroXplorerHomeActivity axha = (AndroXplorerHomeActivity) app.getCurrentActivity();
		if (axha != null)
			axha.updateListingCount(Constants.PAGE_NETWORK, count, true);
		ListingListener listener = getListener();
		if (listener != null) {
			listener.onFolderLoaded(Constants.PAGE_NETWORK, count, false);
		}
	}
}
