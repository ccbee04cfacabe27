package net.renvivel.androxplorerpro;

import android.content.Context;
import android.os.Environment;

import net.renvivel.androxplorerbase.util.Settings;

/**
 * The app's preferences on top of the shared ones (theme, hidden files, icon set, sort per pane).
 * Edited by AXPhonePreferencesActivity; numbers are kept as strings, as list preferences write them.
 * "pane" is the 0..2 index of FileManager.getActivePane().
 */
public class MainSettings extends Settings {
	public static final String KEY_ANIMATION = "animation";
	public static final String KEY_GRID_MODE = "grid_mode";
	public static final String KEY_COLUMNS = "columns";
	public static final String KEY_CACHE_MINUTES = "cache_minutes";
	public static final String KEY_LIST_FOLDER = "list_folder";
	public static final String KEY_KEY_FILE_SIZE = "key_file_size";
	public static final String KEY_HOME_PATH = "home_path";
	public static final String THEME_DARK = "dark";
	public static final String THEME_LIGHT = "light";

	public MainSettings(Context context) {
		super(context);
	}

	public String getThemeName() {
		return isDarkTheme() ? THEME_DARK : THEME_LIGHT;
	}

	public int getThemeResource(String name) {
		// Any name other than THEME_LIGHT, including null, gives the dark style.
		return THEME_LIGHT.equals(name) ? R.style.Theme_AndroXplorer_Light : R.style.Theme_AndroXplorer;
	}

	public boolean isAnimationEnabled() {
		return prefs.getBoolean(KEY_ANIMATION, true);
	}

	public boolean isGridMode() {
		return prefs.getBoolean(KEY_GRID_MODE, false);
	}

	public void setGridMode(boolean grid) {
		prefs.edit().putBoolean(KEY_GRID_MODE, grid).apply();
	}

	// 1 = single column; 2 = large width; more = extra-large width
	public int getColumnCount(int pane) {
		// The pane is ignored, so every pane uses the same count. A non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(prefs.getString(KEY_COLUMNS, "1"));
	}

	// age limit of a cached password database page
	public int getCacheMinutes() {
		// Defaults to 5 minutes. A non-numeric value throws NumberFormatException.
		return Integer.parseInt(prefs.getString(KEY_CACHE_MINUTES, "5"));
	}

	// the folder FileListTask lists the list files of
	public String getListFolder() {
		// Defaults to the root of external storage.
		return prefs.getString(KEY_LIST_FOLDER, Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public int getKeyFileSize() {
		// Defaults to 64. A non-numeric value throws NumberFormatException.
		return Integer.parseInt(prefs.getString(KEY_KEY_FILE_SIZE, "64"));
	}

	// the start path of the local panes
	public String getHomePath() {
		// FileManager.getHomePath() and openPath() read this value, and it defaults to the root of
		// external storage.
		return prefs.getString(KEY_HOME_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
	}
}
