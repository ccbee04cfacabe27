/*
 * Builds the shortcuts page listing. Shortcuts still kept in the "AXSHORTCUTS" preferences are
 * first moved into the shortcut content provider. The provider is then queried, and each row
 * becomes a ShortcutItem with an icon, MIME type and details before the list is sorted.
 * needsRefresh gates all of this by comparing the listing's timestamp and icon theme with the
 * provider and the settings. It also stores the sort mode and direction that doInBackground uses
 * later. openPreferences must run before the migration loop, since it loads counter and creates
 * prefsEditor. onPostExecute and onCancelled hand the result to the listing, the home activity and
 * the listener.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.ui.PrefsCommitter;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.ShortcutItem;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.provider.ShortcutProviderContract;

public class LoadShortcutsTask extends AppTask<Void, Void, Boolean> {
	private ItemProvider listing;
	/**
	 * Set by openPreferences; both stay null when doInBackground returns at the refresh check.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private int sortMode;
	private boolean sortReverse;
	private ListItem[] shortcuts;
	/**
	 * Number of legacy shortcuts in the preferences, stored under the keys NAMEi, PATHi and DATEi
	 * for i from 0 to counter-1.
	 */
	private int counter = 0;
	private final String prefsName = "AXSHORTCUTS";
	private final String counterKey = "SHORTCUTS_COUNTER";
	/**
	 * Passed to every ShortcutItem built in this load.
	 */
	private boolean wifiEnabled = false;

	public LoadShortcutsTask(AndroXplorerApp pApp, ItemProvider listing) {
		super(pApp);
		this.listing = listing;
	}

	/**
	 * Besides deciding, this stores sortMode and sortReverse as a side effect, and the sort in
	 * doInBackground depends on that. A null listing always yields false.
	 */
	private boolean needsRefresh() {
		int ptab = this.app.getFileManager().getActivePane();
		sortMode = app.getSettings().getSortMode(ptab);
		sortReverse = app.getSettings().isSortDescending(ptab);
		if (listing != null) {
			if (listing.getTimestamp() < ShortcutProviderContract.lastUpdateTime())
				return true;
			else if (!listing.getIconTheme().equals(app.getSettings().getIconTheme()))
				return true;
		}
		return false;
	}

	private void openPreferences() {
		prefs = app.getCurrentActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// The counter defaults to 0 when the key is absent, which skips the migration loop.
		counter = prefs.getInt(counterKey, 0);
		prefsEditor = prefs.edit();
	}

	@Override
	public void onPreExecute() {

		return;
	}

	@Override
	public void onPostExecute(Boolean success) {
		listing.setLoading(false);
		listing.setItems(shortcuts);
		// When no reload happened, shortcuts is null and the count falls back to the listing's own
		// item count, not 0 as in onCancelled.
		int count = listing.getItemCount();
		if (shortcuts != null)
			count = shortcuts.length;
		AndroXplorerHomeActivity axha = (AndroXplorerHomeActivity) app.getCurrentActivity();
		if (axha != null) {
			axha.updateListingCount(Constants.PAGE_SHORTCUTS, count, true);
			// Unlike the server task, this also clears the activity's loading state.
			axha.setLoading(false);
		}

		ListingListener listener = getListener();
		if (listener != null) {
			if (success) {
				listing.setIconTheme(app.getSettings().getIconTheme());
			}
			listener.onFolderLoaded(Constants.PAGE_SHORTCUTS, count, success);
		}
	}

	@Override
	public void onProgressUpdate(Void... values) {
		ListingListener listener = getListener();
		if (listener != null) {
			listener.onPathLoading(Constants.PAGE_SHORTCUTS);
		}
	}

	@Override
	public Boolean doInBackground(Void... params) {
		String sname, spath;
		long stime;

		if (!needsRefresh())
			return false;
		// Preferences are opened only after the refresh check, so a skipped load never reads or
		// edits them.
		openPreferences();
		publishProgress();
		AndroXplorerHomeActivity axha = (AndroXplorerHomeActivity) app.getCurrentActivity();
		// Without the home activity there is no system service or content resolver, so the load
		// reports false.
		if (axha == null)
			return false;
		else {
			WifiManager wifiManager = (WifiManager) axha
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null || !wifiManager.isWifiEnabled()) {
				wifiEnabled = false;
			} else
				wifiEnabled = true;
		}
		PrefsCommitter pc = UiUtils.getPrefsCommitter(app.getCurrentActivity());
		ContentResolver cr = app.getCurrentActivity().getContentResolver();
		// Moves shortcuts still stored in the preferences into the provider.
		if (counter > 0) {
			// Example: with counter 2, the keys NAME0, PATH0, DATE0 and then NAME1, PATH1, DATE1
			// are read.
			for (int i = 0; i < counter; i++) {
				sname = prefs.getString("NAME" + Integer.toString(i), null);
				spath = prefs.getString("PATH" + Integer.toString(i), null);
				stime = prefs.getLong("DATE" + Integer.toString(i), 0);
				// The id is derived from the path. The same path always gives the same id, so the
				// lookup below keeps an already migrated shortcut from being inserted twice.
				String eid = "" + PathKey.fromPath(spath);
				String[] projection = new String[] { "shortcut_id" };
				Cursor check = cr.query(
						Uri.withAppendedPath(ShortcutProviderContract.CONTENT_URI, eid),
						projection, null, null, null);
				boolean haveEntry = check.moveToFirst();
				check.close();

				if (!haveEntry) {
					ContentValues values = new ContentValues();
					values.put("shortcut_id", eid);
					values.put("shortcut_name",
							sname);
					values.put("shortcut_lastupdatetime", stime);
					values.put("shortcut_path", spath);

					cr.insert(ShortcutProviderContract.CONTENT_URI, values);
				}
			}
			// Resetting the counter to 0 makes the migration run only once. The NAME, PATH and
			// DATE keys themselves are left in the preferences.
			prefsEditor.putInt(counterKey, 0);
			pc.commit(prefsEditor, false);
		}
		listing.setItemCount(0);
		String[] projection = new String[] {
				"shortcut_id",
				"shortcut_name",
				"shortcut_path",
				"shortcut_lastupdatetime" };
		Cursor cs = cr.query(ShortcutProviderContract.CONTENT_URI, projection, null,
				null, "shortcut_id ASC");

		Vector<ListItem> ves = new Vector<ListItem>();

		if (cs.moveToFirst()) {
			do {
				String s = cs.getString(cs
						.getColumnIndex("shortcut_path"));

				// The icon is resolved from the shortcut's path. The theme's default icon is
				// looked up alongside so that any other icon can be flagged as custom.
				int iconresid = IconResolver.getIcon(new FileEntry(s,
						""), app);
				int deficon = ResourceIds.getIcon(ItemType.AXTI_DEFAULT, app
						.getSettings().getIconTheme());
				ShortcutItem ve = new ShortcutItem(cs, listing, iconresid,
						wifiEnabled);
				if (iconresid != deficon) {
					ve.setCustomIcon(true);
				}
				// The MIME type comes from the item's path and is passed to
				// DateFormatter.applyDetails along with the item.
				String mimeType = ArchiveUtils.getMimeType(ve.getPath());
				ve.setMimeType(mimeType);
				DateFormatter.applyDetails(ve, mimeType, app.getCurrentActivity());
				ves.add(ve);
			} while (cs.moveToNext());
		}
		cs.close();
		// An empty provider yields a zero-length array and still returns true, so the listing is
		// replaced with an empty one and the theme is recorded.
		ShortcutItem[] tmp = new ShortcutItem[ves.size()];
		ves.toArray(tmp);
		Arrays.sort(tmp, new ItemComparator(sortMode, sortReverse));
		shortcuts = tmp;
		// Recording the provider's update time makes needsRefresh false until the provider changes
		// or the theme changes.
		listing.setTimestamp(ShortcutProviderContract.lastUpdateTime());
		return true;
	}

	@Override
	public void onCancelled() {
		// When the load is cancelled before finishing, shortcuts is null and the count is reported
		// as 0.
		listing.setLoading(false);
		listing.setItems(shortcuts);
		int count = 0;
		if (shortcuts != null)
			count = shortcuts.length;
		AndroXplorerHomeActivity axha = (AndroXplorerHomeActivity) app.getCurrentActivity();
		if (axha != null) {
			axha.updateListingCount(Constants.PAGE_SHORTCUTS, count, true);
			axha.setLoading(false);
		}

		ListingListener listener = getListener();
		if (listener != null) {
			listener.onFolderLoaded(Constants.PAGE_SHORTCUTS, count, false);
		}
	}
}
