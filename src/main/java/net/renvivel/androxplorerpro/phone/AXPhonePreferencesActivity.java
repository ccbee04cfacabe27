/*
 * Builds the settings screen in code, with no XML. Each entry goes through add, which sets its
 * key, title and default value and appends it, so the screen shows entries in call order. The keys
 * are the ones Settings, MainSettings and ParsePreferences define, so the values land in the
 * shared preferences those classes read.
 */
package net.renvivel.androxplorerpro.phone;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;

import net.renvivel.androxplorerbase.util.ParsePreferences;
import net.renvivel.androxplorerbase.util.Settings;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.MainSettings;
import net.renvivel.androxplorerpro.R;

/**
 * The settings screen: the preferences MainSettings reads. A new theme shows when the home
 * activity comes back.
 */
public class AXPhonePreferencesActivity extends PreferenceActivity {
	/**
	 * Each string is both the label shown and the value stored, so choosing "2" stores "2".
	 */
	private static final String[] COLUMNS = { "1", "2", "3" };
	private static final String[] KEY_FILE_SIZES = { "32", "64" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MainSettings settings = ((AndroXplorerApp) getApplicationContext()).getSettings();
		// The theme is set before super.onCreate so that it applies when the activity's window and
		// views are created.
		setTheme(settings.getThemeResource(settings.getThemeName()));
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		addCheck(screen, Settings.KEY_DARK_THEME, R.string.pref_dark_theme, false);
		addCheck(screen, Settings.KEY_SHOW_HIDDEN, R.string.pref_show_hidden, false);
		addCheck(screen, MainSettings.KEY_GRID_MODE, R.string.pref_grid_mode, false);
		addList(screen, MainSettings.KEY_COLUMNS, R.string.pref_columns, COLUMNS, "1");
		addCheck(screen, MainSettings.KEY_ANIMATION, R.string.pref_animation, true);
		addCheck(screen, ParsePreferences.KEY_USE_SHARES, R.string.pref_use_shares, true);
		// These defaults come from the current MainSettings, so an unset field opens showing the
		// value the app already uses.
		addText(screen, MainSettings.KEY_HOME_PATH, R.string.pref_home_path, settings.getHomePath(), InputType.TYPE_CLASS_TEXT);
		addText(screen, MainSettings.KEY_LIST_FOLDER, R.string.pref_list_folder, settings.getListFolder(), InputType.TYPE_CLASS_TEXT);
		// EditTextPreference stores text, so the minutes are kept as a string such as "5"; the
		// number input type only limits the keyboard.
		addText(screen, MainSettings.KEY_CACHE_MINUTES, R.string.pref_cache_minutes, "5", InputType.TYPE_CLASS_NUMBER);
		addList(screen, MainSettings.KEY_KEY_FILE_SIZE, R.string.pref_key_file_size, KEY_FILE_SIZES, "64");
		setPreferenceScreen(screen);
	}

	/**
	 * setDefaultValue takes effect only while nothing is stored under the key, so a saved choice
	 * is never overwritten here.
	 */
	private void add(PreferenceScreen screen, Preference preference, String key, int title, Object value) {
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDefaultValue(value);
		screen.addPreference(preference);
	}

	private void addCheck(PreferenceScreen screen, String key, int title, boolean value) {
		add(screen, new CheckBoxPreference(this), key, title, value);
	}

	/**
	 * Entries and entry values share one array, so the visible label and the persisted value
	 * always match.
	 */
	private void addList(PreferenceScreen screen, String key, int title, String[] values, String value) {
		ListPreference list = new ListPreference(this);
		list.setEntries(values);
		list.setEntryValues(values);
		list.setDialogTitle(title);
		// The "%s" summary is replaced by the currently chosen entry, so the list shows its value
		// without opening the dialog.
		list.setSummary("%s");
		add(screen, list, key, title, value);
	}

	private void addText(PreferenceScreen screen, String key, int title, String value, int inputType) {
		EditTextPreference text = new EditTextPreference(this);
		text.getEditText().setInputType(inputType);
		text.setDialogTitle(title);
		add(screen, text, key, title, value);
	}
}
