/*
 * Refreshes a saved SMB server entry. In the background it checks that Wi-Fi is on and runs a
 * NetBIOS lookup on the server's address. It joins the distinct host names, stores them on the
 * entry and writes the entry's fields back through ServerProvider at a URI keyed by the address.
 * onPostExecute passes the Boolean result to the listener through notifyListener.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.net.UnknownHostException;

import jcifs.Config;
import jcifs.netbios.NbtAddress;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ServerUpdateListener;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.provider.ServerProvider;

public class WifiServerUpdateTask extends net.renvivel.androxplorerbase.tasks.BaseTask {
	private ServerEntry server;
	private ServerUpdateListener listener;
	/**
	 * Keeps its previous value, null at first, when the lookup yields no names.
	 */
	public String serverNames;
	public AndroXplorerApp app;

	/**
	 * Constructor of <code>WifiServerUpdateTask</code>.
	 * 
	 * @param server
	 *            ListItem Server Entry to be updated
	 * @param listener
	 *            ServerUpdateListener Listener to inform on update result.
	 * @param app
	 *            AndroXplorerApp Execution environment component.
	 */
	public WifiServerUpdateTask(final ListItem server,
			final ServerUpdateListener listener, final AndroXplorerApp app) {
		super();
		this.server = (ServerEntry) server;
		this.listener = listener;
		this.app = app;
	}

	static {
		Config.setProperty("jcifs.smb.client.soTimeout", "15000");
		Config.setProperty("jcifs.smb.client.responseTimeout", "20000");
		Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
		Config.setProperty("jcifs.smb.client.attrExpirationPeriod", "0");
		Config.setProperty("jcifs.smb.client.listSize", "1200");
		Config.setProperty("jcifs.smb.client.listCount", "15");
	}

	/**
	 * Returns false when there is no current activity, Wi-Fi is unavailable or off, the lookup
	 * returns null, or the host is unknown. Returns true after the provider update.
	 */
	protected Boolean updateWifiServers(final Void... params) {
		final String ipAddress = this.server.getAddress();
		try {
			final AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) this.app
					.getCurrentActivity();

			if (activity == null)
				return false;

			WifiManager wifiManager = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			if ((wifiManager == null) || !wifiManager.isWifiEnabled())
				return false;

			// Asks the host at this address for all the NetBIOS names it has registered.
			final NbtAddress[] hosts = NbtAddress.getAllByAddress(ipAddress);
			if (hosts == null)
				return false;
			final int realCount = hosts.length;
			final String[] displayNames = new String[hosts.length];
			for (int i = 0; i < realCount; i++)
				displayNames[i] = hosts[i].getHostName();
			// Names are joined with a leading space and skipped when they already occur as a
			// substring. For example, "FS" then "GROUP" gives " FS GROUP", and a later "FS" is
			// dropped.
			String names = "";
			for (int i = 0; i < displayNames.length; i++) {
				final String sharename = displayNames[i];
				if (names.indexOf(sharename) == -1)
					names += " " + sharename;
			}
			// The string is non-empty whenever at least one name was found, because of the leading
			// space.
			if (names.length() > 0)
				this.serverNames = names;

			this.server.setHostNames(this.serverNames);

			final ContentResolver resolver = this.app.getContentResolver();
			// The provider row is addressed by appending the IP address to the content URI.
			final Uri uri = Uri.withAppendedPath(ServerProvider.CONTENT_URI,
					ipAddress);
			final ContentValues values = new ContentValues();

			values.put("server__id", ipAddress);
			values.put("server_anonymous", this.server.isAnonymous());
			values.put("server_path", this.server.getPath());
			values.put("server_lastupdatetime",
					Clock.currentTime());
			values.put("server_name", this.server.getName());
			values.put("server_password", this.server.getPassword());

			values.put("server_user_name", this.server.getUserName());
			values.put("server_domain", this.server.getDomain());
			resolver.update(uri, values, null, null);

		} catch (final UnknownHostException e) {
			return false;
		}

		return true;
	}

	@Override
	protected Object doInBackground(final Object... parameters) {
		return this.updateWifiServers((Void[]) parameters);
	}

	/**
	 * The listener is called only when the server entry is non-null.
	 */
	protected void notifyListener(final Boolean result) {
		if (this.server != null)
			this.listener.onServerUpdated(this.server, result);
	}

	@Override
	protected void onPostExecute(final Object result) {
		this.notifyListener((Boolean) result);
	}
}
