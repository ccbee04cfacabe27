package net.renvivel.androxplorerpro.icons;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * The icon of a file from its kind: folder, archive, password database, key file, package, or
 * the class of its MIME type; anything else gets the default icon of the icon theme.
 */
public class IconResolver {

	public static int getIcon(FileEntry aEntry, AndroXplorerApp aApp) {
		return getIconForPath(aEntry.getPath(), aEntry.isDirectory(), aApp);
	}

	/**
	 * The order of checks decides the icon: folder first, then archive, password database, key
	 * file, and then the MIME class.
	 */
	public static int getIconForPath(String aPath, boolean aDirectory, AndroXplorerApp aApp) {
		if (aDirectory)
			return R.drawable.ic_folder;
		if (ArchiveUtils.getArchiveType(aPath, "") > 0)
			return R.drawable.ic_file_archive;
		// Database type 0 is valid, so the test is > -1.
		if (ArchiveUtils.getDatabaseType(aPath) > -1)
			return R.drawable.ic_file_database;
		if (ArchiveUtils.isKeyFile(aPath))
			return R.drawable.ic_file_key;
		String mime = ArchiveUtils.getMimeType(aPath);
		if (mime != null) {
			if (mime.equals("application/vnd.android.package-archive"))
				return R.drawable.ic_file_apk;
			if (mime.startsWith("image/"))
				return R.drawable.ic_file_image;
			if (mime.startsWith("audio/"))
				return R.drawable.ic_file_audio;
			if (mime.startsWith("video/"))
				return R.drawable.ic_file_video;
			if (mime.startsWith("text/"))
				return R.drawable.ic_file_text;
		}
		// No MIME type, or one outside the classes above: the theme's default icon.
		return ResourceIds.getIcon(ItemType.AXTI_DEFAULT, aApp.getSettings().getIconTheme());
	}

	/** The icon of a group of a password database, locked when it is encrypted. */
	public static int forEntry(boolean aEncrypted, AndroXplorerApp aApp) {
		// aApp is not read; the two icons are the same for every theme.
		return aEncrypted ? R.drawable.ic_pass_group_locked : R.drawable.ic_pass_group;
	}
}
