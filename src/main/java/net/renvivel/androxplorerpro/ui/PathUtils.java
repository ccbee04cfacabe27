package net.renvivel.androxplorerpro.ui;

import java.io.File;

import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * Path helpers for titles and new names.
 */
public class PathUtils {

	/**
	 * The title of a path: the page title of a fixed page, otherwise the last segment.
	 */
	public static String getDisplayName(String aPath, AndroXplorerApp aApp) {
		String title = PageTitles.getTitle(aPath, aApp);
		if (title != null)
			return title;
		String path = aPath;
		// One trailing slash is dropped: "/sdcard/Music/" gives "Music".
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The canonical form of a local path: "." and ".." resolved, repeated separators joined,
	 * links kept. Network paths are returned unchanged.
	 */
	public static String getCanonicalPath(String aPath) {
		// The prefix check is case-sensitive.
		if (aPath.startsWith("smb://"))
			return aPath;
		// toURI makes the path absolute and normalize resolves "." and "..". For example,
		// "/sdcard/a/../b" gives "/sdcard/b".
		String path = new File(aPath).toURI().normalize().getPath();
		// The trailing slash of an existing folder is removed, except for the root "/".
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}
}
