package net.renvivel.androxplorerbase.util;

import android.net.Uri;

/**
 * Rewrites the credentials of network URIs.
 */
public final class UriHelper {
    private UriHelper() {
    }

    /** The URI with userInfo as its credentials; null removes them. */
    public static Uri resolve(Uri uri, String userInfo) {
        String authority = uri.getEncodedAuthority();
        if (authority == null) {
            return uri;
        }
        int at = authority.lastIndexOf('@');
        String host = at < 0 ? authority : authority.substring(at + 1);
        return uri.buildUpon().encodedAuthority(userInfo == null ? host : Uri.encode(userInfo, ":;") + "@" + host).build();
    }
}
