package net.renvivel.androxplorerpro.filelist;

import android.database.Cursor;
import android.net.Uri;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * A saved SMB server: one row of ServerProvider.
 */
public class ServerEntry extends ListItem {
	private String address;
	private String userName;
	private String password;
	private String path;
	private String domain;
	private boolean anonymous;

	public ServerEntry(Cursor cursor, int iconResId) {
		this.iconResId = iconResId;
		// The address is read from the server__id column, the row's key.
		address = cursor.getString(cursor.getColumnIndexOrThrow("server__id"));
		name = cursor.getString(cursor.getColumnIndexOrThrow("server_name"));
		userName = cursor.getString(cursor.getColumnIndexOrThrow("server_user_name"));
		password = cursor.getString(cursor.getColumnIndexOrThrow("server_password"));
		path = cursor.getString(cursor.getColumnIndexOrThrow("server_path"));
		domain = cursor.getString(cursor.getColumnIndexOrThrow("server_domain"));
		anonymous = cursor.getInt(cursor.getColumnIndexOrThrow("server_anonymous")) != 0;
		// A server without a name shows its address.
		if (name == null || name.length() == 0)
			name = address;
	}

	/** The server's network address, the key of its row. */
	public String getAddress() {
		return address;
	}

	/** The server's NetBIOS names, shown as its name. */
	public void setHostNames(String hostNames) {
		// null keeps the current name.
		if (hostNames != null)
			name = hostNames.trim();
	}

	/** The folder on the server, as saved. */
	@Override
	public String getPath() {
		return path;
	}

	/**
	 * The smb:// URL the server opens at, with the saved credentials unless the server is used
	 * anonymously.
	 */
	public String getLocation() {
		String credentials = "";
		// No credentials for an anonymous server or one without a user name.
		if (!anonymous && userName != null && userName.length() > 0) {
			// Each part is percent-encoded, so ':', '@' or ';' in it cannot break the URL.
			credentials = Uri.encode(userName);
			if (domain != null && domain.length() > 0)
				credentials = Uri.encode(domain) + ";" + credentials;
			if (password != null && password.length() > 0)
				credentials += ":" + Uri.encode(password);
			credentials += "@";
		}
		String folder = (path == null) ? "" : path;
		if (!folder.startsWith("/"))
			folder = "/" + folder;
		if (!folder.endsWith("/"))
			folder += "/";
		return "smb://" + credentials + address + folder;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public String getPassword() {
		return password;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}
}
