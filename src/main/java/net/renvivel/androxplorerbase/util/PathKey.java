package net.renvivel.androxplorerbase.util;

import android.net.Uri;

/**
 * The key a path's list and cache entries are stored under. A trailing separator does not change
 * the key, so "/a/b" and "/a/b/" are one folder.
 */
public final class PathKey {
    private PathKey() {
    }

    /** The key of the path; 0 for null. */
    public static long fromPath(String path) {
        if (path == null) {
            return 0;
        }
        int end = path.length();
        while (end > 1 && path.charAt(end - 1) == '/') {
            end--;
        }
        long h = 1125899906842597L;
        for (int i = 0; i < end; i++) {
            h = 31 * h + path.charAt(i);
        }
        return h;
    }

    /** The mime type encoded as a single URI path segment. */
    public static String encode(String mime) {
        return Uri.encode(mime);
    }
}
