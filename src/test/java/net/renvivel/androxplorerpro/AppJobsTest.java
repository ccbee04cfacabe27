package net.renvivel.androxplorerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.phone.AXAppsSelectionActivity;
import net.renvivel.androxplorerpro.phone.AXPhonePreferencesActivity;
import net.renvivel.androxplorerpro.phone.AXProgressActivity;
import net.renvivel.androxplorerpro.provider.AssociationProvider;
import net.renvivel.androxplorerpro.provider.ShortcutProviderContract;
import net.renvivel.androxplorerpro.services.AXDirectoryCacheService;
import net.renvivel.androxplorerpro.services.DirectoryCacheEntry;
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	private AndroXplorerApp app;
	private File folder;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (AndroXplorerApp) RuntimeEnvironment.getApplication();
		folder = Files.createTempDirectory("axjobs").toFile();
		write(new File(folder, "a.txt"), "hello");
		new File(folder, "sub").mkdir();
		write(new File(folder, "sub/b.txt"), "0123456789");
		DirectoryCacheRegistry.clear();
	}

	private static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	private ActivityController<AndroXplorerHomeActivity> start(Intent intent, String path) {
		if (path != null)
			app.getFileManager().setCurrentPath(path);
		ActivityController<AndroXplorerHomeActivity> c = Robolectric.buildActivity(AndroXplorerHomeActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.pane_first).findViewById(R.id.foldergrid);
	}

	// the texts of each row the grid shows
	private String[] rows(Activity activity) {
		GridView grid = grid(activity);
		String[] rows = new String[grid.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = texts(grid.getAdapter().getView(i, null, grid));
		return rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		String text = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += texts(((ViewGroup) view).getChildAt(i));
		return text;
	}

	private int position(ItemProvider page, String name) {
		for (int i = 0; i < page.getItemCount(); i++)
			if (page.getItem(i).getName().equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	private void addShortcut(String name, String path) {
		ContentValues values = new ContentValues();
		values.put(ShortcutProviderContract.SHORTCUT_ID, "" + PathKey.fromPath(path));
		values.put(ShortcutProviderContract.SHORTCUT_NAME, name);
		values.put(ShortcutProviderContract.SHORTCUT_PATH, path);
		values.put(ShortcutProviderContract.SHORTCUT_LASTUPDATETIME, 1L);
		app.getContentResolver().insert(ShortcutProviderContract.CONTENT_URI, values);
	}

	private static void tap(GridView grid, int pos) {
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	private int shortcutCount() {
		Cursor c = app.getContentResolver().query(ShortcutProviderContract.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void a1HomeListShowsSevenTilesWithCounts() {
		addShortcut("one", folder.getPath());
		addShortcut("two", new File(folder, "sub").getPath());
		AndroXplorerHomeActivity activity = start(null, null).get();
		String[] rows = rows(activity);
		assertEquals(7, rows.length);
		String all = String.join("\n", rows);
		assertTrue(all, all.contains(app.getString(R.string.home_myshortcuts)));
		assertTrue(all, all.contains("(2)"));
		assertTrue(all, all.contains("(3)"));
	}

	// the new folder, last of 63 entries, is selected and scrolled into view
	@Test
	public void a6NewFolderIsSelectedAndInView() {
		for (int i = 10; i < 70; i++)
			new File(folder, "d" + i).mkdir();
		AndroXplorerHomeActivity activity = start(null, folder.getPath()).get();
		activity.onNew();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("zz");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		int pos = position(app.getFileManager().getCurrentPage(), "zz");
		GridView grid = grid(activity);
		assertEquals(pos, grid.getSelectedItemPosition());
		assertTrue(grid.getFirstVisiblePosition() > 0 && pos <= grid.getLastVisiblePosition());
	}

	// a device applies this rule to targets from N (24) on: a file:// uri in an intent is then fatal
	@Test
	public void a13TappedFileOpensInTheDefaultViewer() {
		if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N)
			StrictMode.enableDeathOnFileUriExposure();
		AndroXplorerHomeActivity activity = start(null, folder.getPath()).get();
		try {
			tap(grid(activity), position(app.getFileManager().getCurrentPage(), "a.txt"));
		} finally {
			StrictMode.disableDeathOnFileUriExposure();
		}
		assertEquals(Uri.fromFile(new File(folder, "a.txt")), shadowOf(activity).getNextStartedActivity().getData());
	}

	// "open with" offers this app for text; chosen, a tap on a text file shows the text viewer
	@Test
	public void a13OpenWithThisAppShowsTheTextViewer() throws Exception {
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "com.example.notes";
		notes.activityInfo.name = "com.example.notes.View";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain"), notes);
		write(new File(folder, "big.txt"), new String(new char[1100000]));
		write(new File(folder, "gone.txt"), "");
		AndroXplorerHomeActivity activity = start(null, folder.getPath()).get();
		ItemProvider page = app.getFileManager().getCurrentPage();
		page.setChecked(position(page, "a.txt"), true);
		activity.onProperties();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.actionbar_compat_openwith).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		ListView apps = Robolectric.buildActivity(AXAppsSelectionActivity.class, chooser).setup().get().getListView();
		shadowOf(apps).performItemClick(((ArrayAdapter<String>) apps.getAdapter()).getPosition(app.getString(R.string.app_name)));

		GridView grid = grid(activity);
		tap(grid, position(page, "a.txt"));
		assertEquals("hello", ((TextView) activity.findViewById(R.id.text_file_content)).getText().toString().trim());
		tap(grid, position(page, "big.txt"));
		assertEquals(app.getString(R.string.error_exceed_limit, DateFormatter.formatSize(1 << 20, "B")), ShadowToast.getTextOfLatestToast());
		new File(folder, "gone.txt").delete();
		tap(grid, position(page, "gone.txt"));
		assertEquals(app.getString(R.string.error_file_doesnt_exist, new File(folder, "gone.txt").getPath()), ShadowToast.getTextOfLatestToast());
		// notes has a viewer but no launcher activity: its viewer opens the file
		apps = Robolectric.buildActivity(AXAppsSelectionActivity.class, chooser).setup().get().getListView();
		shadowOf(apps).performItemClick(0);
		tap(grid, position(page, "a.txt"));
		Intent viewed = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.notes.View", viewed.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(folder, "a.txt")), viewed.getData());
	}

	@Test
	public void a13PickerReturnsTheTappedFile() {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
		AndroXplorerHomeActivity activity = start(pick, folder.getPath()).get();
		ItemProvider page = app.getFileManager().getCurrentPage();
		int pos = position(page, "a.txt");
		GridView grid = grid(activity);
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(new File(folder, "a.txt")), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
		assertNull(app.getPickerCaller());
	}

	@Test
	public void a17PropertiesOfTheSelectedFolder() {
		AndroXplorerHomeActivity activity = start(null, folder.getPath()).get();
		ItemProvider page = app.getFileManager().getCurrentPage();
		page.setChecked(position(page, "sub"), true);
		AXDirectoryCacheService.scan(new File(folder, "sub").getPath(), true, "", 3);
		activity.onProperties();
		ShadowLooper.idleMainLooper();
		View pane = activity.findViewById(R.id.properties_pane);
		assertEquals(View.VISIBLE, pane.getVisibility());
		String shown = texts(pane);
		assertTrue(shown, shown.contains("sub"));
		assertTrue(shown, shown.contains("10"));
		activity.onBackPressed();
		assertEquals(View.GONE, pane.getVisibility());
	}

	@Test
	public void a29ShortcutsListAddDeleteAndLegacyMoved() throws Exception {
		app.getSharedPreferences("AXSHORTCUTS", 0).edit().putInt("SHORTCUTS_COUNTER", 1).putString("NAME0", "old")
				.putString("PATH0", new File(folder, "sub").getPath()).putLong("DATE0", 5L).commit();
		AndroXplorerHomeActivity activity = start(null, folder.getPath()).get();
		ItemProvider page = app.getFileManager().getCurrentPage();
		page.setChecked(position(page, "a.txt"), true);
		activity.onShortcuts();
		assertEquals(1, shortcutCount());

		activity.openFolder(Constants.PAGE_SHORTCUTS);
		ShadowLooper.idleMainLooper();
		page = app.getFileManager().getCurrentPage();
		assertEquals(2, page.getItemCount());
		assertEquals(0, app.getSharedPreferences("AXSHORTCUTS", 0).getInt("SHORTCUTS_COUNTER", -1));
		assertEquals(2, shortcutCount());
		page.setChecked(position(page, "old"), true);
		activity.onDelete();
		// the delete runs on its own thread
		for (int i = 0; i < 100 && shortcutCount() != 1; i++)
			Thread.sleep(20);
		assertEquals(1, shortcutCount());
	}

	// a folder shortcut opens the folder; a file shortcut shows the file's size
	@Test
	public void a29FolderShortcutOpensTheFolder() {
		addShortcut("to sub", new File(folder, "sub").getPath());
		addShortcut("to b", new File(folder, "sub/b.txt").getPath());
		AndroXplorerHomeActivity activity = start(null, null).get();
		activity.openFolder(Constants.PAGE_SHORTCUTS);
		ShadowLooper.idleMainLooper();
		ItemProvider page = app.getFileManager().getCurrentPage();
		String row = rows(activity)[position(page, "to b")];
		assertTrue(row, row.contains("10 B"));
		tap(grid(activity), position(page, "to sub"));
		assertEquals(new File(folder, "sub").getPath(), app.getFileManager().getCurrentPath());
	}

	@Test
	public void a34ProgressManagerOpensTheProgressScreen() {
		AndroXplorerHomeActivity activity = start(null, folder.getPath()).get();
		ItemProvider page = app.getFileManager().getCurrentPage();
		page.setChecked(position(page, "a.txt"), true);
		activity.onCopy();
		long pending = app.getFileManager().getPendingTask().getItem();
		View indicator = new View(activity);
		indicator.setId(R.id.actionbar_compat_item_refresh_progress);
		activity.onClick(indicator);
		ShadowLooper.idleMainLooper();
		GridView list = (GridView) activity.findViewById(R.id.progress_pane).findViewById(R.id.foldergrid);
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(null, last, list.getAdapter().getItemId(last));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AXProgressActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(pending, started.getLongExtra("progress_id", 0L));
		AXProgressActivity screen = Robolectric.buildActivity(AXProgressActivity.class, started).setup().get();
		assertNotNull(screen.getSupportFragmentManager().findFragmentById(android.R.id.content));
	}

	@Test
	public void a36StartPathAndFolderSizeCache() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainSettings.KEY_HOME_PATH, folder.getPath()).commit();
		AndroXplorerHomeActivity activity = start(null, null).get();
		activity.openStartPath();
		ShadowLooper.idleMainLooper();
		assertEquals(folder.getPath(), app.getFileManager().getCurrentPath());
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("/", request.getStringExtra(AXDirectoryCacheService.EXTRA_PATH));
		request.putExtra(AXDirectoryCacheService.EXTRA_PATH, folder.getPath()).putExtra(AXDirectoryCacheService.EXTRA_MODE, 3);
		Robolectric.buildService(AXDirectoryCacheService.class, request).create().startCommand(0, 1);
		for (int i = 0; i < 100 && AXDirectoryCacheService.isRunning(); i++)
			Thread.sleep(20);
		DirectoryCacheEntry entry = DirectoryCacheRegistry.get(PathKey.fromPath(folder.getPath()), -1L);
		assertEquals(15L, entry.totalSize);
		assertEquals(2, entry.fileCount);
	}

	@Test
	public void a38SettingsScreenChangesTheTheme() {
		ActivityController<AndroXplorerHomeActivity> c = start(null, null);
		shadowOf(c.get()).clickMenuItem(R.id.menu_settings);
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(AXPhonePreferencesActivity.class.getName(), started.getComponent().getClassName());
		boolean dark = app.getSettings().isDarkTheme();
		AXPhonePreferencesActivity prefs = Robolectric.buildActivity(AXPhonePreferencesActivity.class, started).setup().get();
		CheckBoxPreference theme = (CheckBoxPreference) prefs.findPreference("dark_theme");
		theme.setChecked(!dark);
		assertEquals(!dark, app.getSettings().isDarkTheme());
		int expected = app.getSettings().getThemeResource(app.getSettings().getThemeName());
		AndroXplorerHomeActivity again = start(null, null).get();
		assertEquals(expected, (int) shadowOf(again).callGetThemeResId());
	}

	// values reach the SQL as parameters, quotes included; the uri's segment picks the key
	@Test
	public void providersTakeValuesAsParameters() {
		ContentResolver cr = app.getContentResolver();
		addShortcut("it's", "/tmp/it's");
		Cursor c = cr.query(Uri.withAppendedPath(ShortcutProviderContract.CONTENT_URI, "" + PathKey.fromPath("/tmp/it's")),
				null, "shortcut_name = ?", new String[] { "it's" }, null);
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(ShortcutProviderContract.lastUpdateTime() > 0);
		String mime = "application/x-it's";
		for (String pkg : new String[] { "first.app", "second.app" }) {
			ContentValues values = new ContentValues();
			values.put(AssociationProvider.ASSOCIATE_PACKAGE, pkg);
			values.put(AssociationProvider.ASSOCIATE_MIMETYPE, mime);
			cr.insert(AssociationProvider.CONTENT_URI, values);
		}
		c = cr.query(Uri.withAppendedPath(AssociationProvider.CONTENT_URI, PathKey.encode(mime)), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("second.app", c.getString(c.getColumnIndex(AssociationProvider.ASSOCIATE_PACKAGE)));
		c.close();
		assertEquals(1, cr.delete(Uri.withAppendedPath(AssociationProvider.CONTENT_URI, PathKey.encode(mime)), null, null));
	}

	// totals take in the whole tree, item counts the direct children; changes reach the folders above
	@Test
	public void cacheRegistrySumsTheTree() {
		AXDirectoryCacheService.scan(folder.getPath(), true, "", 0);
		DirectoryCacheEntry top = DirectoryCacheRegistry.get(PathKey.fromPath(folder.getPath()), -1L);
		assertEquals(5L, top.totalSize);
		assertEquals(2, top.itemCount);
		assertNull(DirectoryCacheRegistry.get(PathKey.fromPath(new File(folder, "sub").getPath()), -1L));

		top = AXDirectoryCacheService.scan(folder.getPath(), true, "", 3);
		assertEquals(15L, top.totalSize);
		assertEquals(2, top.fileCount);
		assertEquals(1, top.directoryCount);
		DirectoryCacheEntry sub = DirectoryCacheRegistry.get(PathKey.fromPath(new File(folder, "sub").getPath()), -1L);
		assertEquals(10L, sub.totalSize);
		assertTrue(sub.parent == top);
		sub.update(1, 7L);
		assertEquals(2, top.directoryCount);
		assertEquals(22L, top.totalSize);
		assertNull(DirectoryCacheRegistry.get(PathKey.fromPath(folder.getPath()), top.timestamp + 1));

		// without force an existing entry stays; excluded folders are left out
		assertTrue(AXDirectoryCacheService.scan(folder.getPath(), false, "", 3) == top);
		assertEquals(5L, AXDirectoryCacheService.scan(folder.getPath(), true, new File(folder, "sub").getPath(), 3).totalSize);
		assertFalse(AXDirectoryCacheService.isRunning());
	}
}
