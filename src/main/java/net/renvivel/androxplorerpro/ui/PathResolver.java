package net.renvivel.androxplorerpro.ui;

import java.io.File;

/**
 * Finds a folder that still exists for a path that may have gone.
 */
public class PathResolver {

	/** The path itself when it exists, otherwise its nearest existing ancestor ("/" at last). */
	public static String nearestExisting(String aPath) {
		File file = new File(aPath);
		// For example, "/a/b/c" where only "/a" exists gives "/a"; "/" is returned when no
		// ancestor is left.
		while (file != null && !file.exists())
			file = file.getParentFile();
		return (file == null) ? "/" : file.getPath();
	}
}
