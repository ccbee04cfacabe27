/*
 * Maps a page key to the localized title of one of the app's fixed pages by comparing it with the
 * page constants in a fixed order. A key matching none of them gives null, which
 * PathUtils.getDisplayName takes as the cue to fall back to the path's last segment.
 */
package net.renvivel.androxplorerpro.ui;

import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;

/**
 * The titles of the app's fixed pages.
 */
public class PageTitles {

	/** The title of the page with this key, null when the key is no fixed page. */
	public static String getTitle(String aPageKey, AndroXplorerApp aApp) {
		int res;
		// aPageKey must not be null, since length() is called first; an empty key counts as the
		// home page, like the home path.
		if (aPageKey.length() == 0 || aPageKey.equals(Constants.HOME_PATH))
			res = R.string.page_home;
		else if (aPageKey.equals(Constants.PAGE_NETWORK) || aPageKey.equals(Constants.SMB_ROOT))
			res = R.string.home_myservers;
		else if (aPageKey.equals(Constants.PAGE_SHORTCUTS))
			res = R.string.home_myshortcuts;
		else if (aPageKey.equals(Constants.PAGE_FAVORITES))
			res = R.string.page_favorites;
		else if (aPageKey.equals(Constants.PAGE_TOOLS))
			res = R.string.home_mysystem;
		else if (aPageKey.equals(Constants.PAGE_DEVICE))
			res = R.string.home_mydevice;
		else if (aPageKey.equals(Constants.SDCARD))
			res = R.string.sdcard;
		else if (aPageKey.equals(Constants.APPS_PATH))
			res = R.string.home_myprogram;
		else if (aPageKey.equals(Constants.RECYCLE_PATH))
			res = R.string.home_recycle;
		else if (aPageKey.equals(Constants.SEARCH_PATH))
			res = R.string.page_search;
		else if (aPageKey.equals(Constants.BACKUP_DATA_PATH))
			res = R.string.backup_ax;
		else if (aPageKey.equals(Constants.RESTORE_DATA_PATH))
			res = R.string.restore_ax;
		else if (aPageKey.equals(Constants.SYSTEM_INFO_PATH))
			res = R.string.system_info;
		else
			return null;
		// Each branch only picks a resource id, and the text is looked up once here through the
		// app.
		return aApp.getString(res);
	}
}
