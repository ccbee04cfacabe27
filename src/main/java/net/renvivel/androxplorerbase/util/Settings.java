package net.renvivel.androxplorerbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

/**
 * The user's preferences, read from the default shared preferences. Sorting is kept per pane.
 */
public abstract class Settings {
    public static final String KEY_DARK_THEME = "dark_theme";
    public static final String KEY_SHOW_HIDDEN = "show_hidden";
    public static final String KEY_ICON_THEME = "icon_theme";
    public static final String KEY_SORT_MODE = "sort_mode_";
    public static final String KEY_SORT_DESCENDING = "sort_descending_";

    protected final SharedPreferences prefs;

    protected Settings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Free bytes on the external storage, 0 when it is not mounted. */
    public static long getAvailableBytes() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** True: the dark theme, drawn with the _light icons. */
    public boolean isDarkTheme() {
        return prefs.getBoolean(KEY_DARK_THEME, false);
    }

    public boolean isShowHidden() {
        return prefs.getBoolean(KEY_SHOW_HIDDEN, false);
    }

    /** The name of the icon set. */
    public String getIconTheme() {
        return prefs.getString(KEY_ICON_THEME, "");
    }

    /** Sort of the pane: 0 name, 1 date, 2 size, 3 type. */
    public int getSortMode(int pane) {
        return prefs.getInt(KEY_SORT_MODE + pane, 0);
    }

    public boolean isSortDescending(int pane) {
        return prefs.getBoolean(KEY_SORT_DESCENDING + pane, false);
    }

    public void setSortMode(int mode, int pane) {
        prefs.edit().putInt(KEY_SORT_MODE + pane, mode).apply();
    }

    /** Reverses the order of the pane. */
    public void toggleSortOrder(int pane) {
        prefs.edit().putBoolean(KEY_SORT_DESCENDING + pane, !isSortDescending(pane)).apply();
    }
}
