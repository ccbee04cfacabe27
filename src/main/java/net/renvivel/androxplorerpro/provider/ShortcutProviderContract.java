package net.renvivel.androxplorerpro.provider;

import android.net.Uri;

/**
 * The shortcuts (ShortcutProvider): an id (the path key as text), a name, a path and the time
 * the shortcut was made or changed.
 */
public final class ShortcutProviderContract {
	public static final String AUTHORITY = "net.renvivel.androxplorerpro.shortcuts";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/shortcuts");
	public static final String SHORTCUT_ID = "shortcut_id";
	public static final String SHORTCUT_NAME = "shortcut_name";
	public static final String SHORTCUT_PATH = "shortcut_path";
	public static final String SHORTCUT_LASTUPDATETIME = "shortcut_lastupdatetime";

	/**
	 * Package-private so only the provider writes it; held in memory only, so every process start
	 * begins at 0.
	 */
	static long lastUpdate = 0;

	// when the shortcuts last changed, 0 if not since the app started
	public static long lastUpdateTime() {
		return lastUpdate;
	}

	private ShortcutProviderContract() {
	}
}
