package net.renvivel.androxplorerbase.util;

import android.net.Uri;

/**
 * Helpers for smb:// URLs.
 */
public class UrlUtils {

	/**
	 * Reads the credentials of an URL of the form smb://[domain;]user[:password]@host/...
	 * into out[0] = user, out[1] = password, out[2] = domain. Only the parts present are
	 * written. Returns true when the URL carries credentials.
	 */
	public static boolean parseCredentials(String url, String[] out) {
		int start = url.indexOf("://");
		start = (start < 0) ? 0 : start + 3;
		int end = url.indexOf('/', start);
		if (end < 0)
			end = url.length();
		int at = url.lastIndexOf('@', end);
		if (at < start)
			return false;
		String userInfo = url.substring(start, at);
		int semi = userInfo.indexOf(';');
		if (semi >= 0) {
			out[2] = Uri.decode(userInfo.substring(0, semi));
			userInfo = userInfo.substring(semi + 1);
		}
		int colon = userInfo.indexOf(':');
		if (colon >= 0) {
			out[1] = Uri.decode(userInfo.substring(colon + 1));
			userInfo = userInfo.substring(0, colon);
		}
		out[0] = Uri.decode(userInfo);
		return true;
	}
}
