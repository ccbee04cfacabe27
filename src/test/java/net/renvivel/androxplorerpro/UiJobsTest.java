/*
 * Checks UI behaviours of the home activity and the progress screen under Robolectric: selection
 * and its action menu, the open-as chooser, the progress lists and reports, the top bar, back
 * navigation, grid rows and thumbnail scaling. Each test gets a new temporary folder holding the
 * five-byte "a.txt" and an empty "sub" folder, an empty progress registry, and background tasks
 * that run inline. start sets the file manager's current path before building the activity, so its
 * first pane loads that folder. Action menus are built by calling FileActionModeCallback directly
 * with a stub ActionMode and a RoboMenu, not through a real action mode.
 */
package net.renvivel.androxplorerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.Settings;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.phone.AXProgressActivity;
import net.renvivel.androxplorerpro.progress.DeleteTask;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.progress.ReportItem;
import net.renvivel.androxplorerpro.ui.AXDropDownPanel;
import net.renvivel.androxplorerpro.ui.FileActionModeCallback;
import net.renvivel.androxplorerpro.ui.FolderGridFragment;
import net.renvivel.androxplorerpro.ui.OpenAsFragment;
import net.renvivel.androxplorerpro.ui.ThumbnailLoader;

@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
	private AndroXplorerApp app;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// Tasks run their background part at once on the calling thread; their results are still
		// posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (AndroXplorerApp) RuntimeEnvironment.getApplication();
		folder = Files.createTempDirectory("axui").toFile();
		FileWriter out = new FileWriter(new File(folder, "a.txt"));
		out.write("hello");
		out.close();
		new File(folder, "sub").mkdir();
		// The registry is static and outlives a test, so earlier operations are removed; the
		// progress tests count its rows.
		for (Object o : ProgressRegistry.getAll())
			ProgressRegistry.remove((ProgressItem) o);
	}

	/**
	 * A null path keeps whatever path the file manager already holds.
	 */
	private AndroXplorerHomeActivity start(String path) {
		if (path != null)
			app.getFileManager().setCurrentPath(path);
		AndroXplorerHomeActivity activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
		// Lets the first folder load deliver its result before the test reads the page.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private GridView grid(AndroXplorerHomeActivity activity) {
		return (GridView) activity.findViewById(R.id.pane_first).findViewById(R.id.foldergrid);
	}

	private int position(ItemProvider page, String name) {
		for (int i = 0; i < page.getItemCount(); i++)
			if (page.getItem(i).getName().equals(name))
				return i;
		// An item missing from the page fails the test at once instead of returning an index of
		// -1.
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Joins the texts of a view tree in child order, each followed by "|", so a file row reads
	 * like "a.txt|5 B  ...".
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		String text = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += texts(((ViewGroup) view).getChildAt(i));
		return text;
	}

	// the action mode the callback is prepared with; only the title is set on it
	private static class Mode extends ActionMode {
		public void setTitle(CharSequence title) {}
		public void setTitle(int resId) {}
		public void setSubtitle(CharSequence subtitle) {}
		public void setSubtitle(int resId) {}
		public void setCustomView(View view) {}
		public void invalidate() {}
		public void finish() {}
		public Menu getMenu() { return null; }
		public CharSequence getTitle() { return null; }
		public CharSequence getSubtitle() { return null; }
		public View getCustomView() { return null; }
		public MenuInflater getMenuInflater() { return null; }
	}

	/**
	 * Creates and then prepares the menu as a real action mode would, so item visibility reflects
	 * the current selection.
	 */
	private RoboMenu actionMenu(FileActionModeCallback callback, AndroXplorerHomeActivity activity) {
		RoboMenu menu = new RoboMenu(activity);
		callback.onCreateActionMode(new Mode(), menu);
		callback.onPrepareActionMode(new Mode(), menu);
		return menu;
	}

	/**
	 * An item absent from the menu counts as not shown.
	 */
	private static boolean shown(Menu menu, int id) {
		return menu.findItem(id) != null && menu.findItem(id).isVisible();
	}

	@Test
	public void a5LongPressSelectsAndTheActionsFitTheSelection() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		ItemProvider page = app.getFileManager().getCurrentPage();
		GridView grid = grid(activity);
		int pos = position(page, "a.txt");
		// The long-press listener is called directly; it enters selection mode with just that item
		// checked.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
		assertTrue(activity.isSelectionMode());
		assertEquals(1, page.getCheckedCount());
		assertTrue(page.getItem(pos).isSelected());

		FileActionModeCallback callback = new FileActionModeCallback(activity);
		RoboMenu menu = actionMenu(callback, activity);
		assertTrue(shown(menu, R.id.actionbar_compat_rename));
		assertTrue(shown(menu, R.id.actionbar_compat_properties));
		assertTrue(shown(menu, R.id.actionbar_compat_share));
		assertFalse(shown(menu, R.id.actionbar_compat_paste));

		// Select all checks both items; onItemsChanged then rebuilds the menu, and with more than
		// one item checked, rename and properties are hidden.
		callback.onActionItemClicked(new Mode(), menu.findItem(R.id.actionbar_compat_select_all));
		assertEquals(page.getItemCount(), page.getCheckedCount());
		callback.onItemsChanged(page.getCheckedCount(), page.getItemCount());
		assertFalse(shown(menu, R.id.actionbar_compat_rename));
		assertFalse(shown(menu, R.id.actionbar_compat_properties));

		// none left checked (all, then invert) ends the selection mode
		callback.onActionItemClicked(new Mode(), menu.findItem(R.id.actionbar_compat_invert_select));
		assertEquals(0, page.getCheckedCount());
		assertFalse(activity.isSelectionMode());

		// a tap in selection mode toggles; the last one unchecked ends the mode
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
		// A tap in selection mode toggles the only checked item off, which empties the selection
		// and ends the mode.
		grid.performItemClick(null, pos, pos);
		assertEquals(0, page.getCheckedCount());
		assertFalse(activity.isSelectionMode());
	}

	// a pending copy offers paste in the folder's action menu
	@Test
	public void pasteIsOfferedForAPendingCopy() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		ItemProvider page = app.getFileManager().getCurrentPage();
		page.setChecked(position(page, "a.txt"), true);
		// With "a.txt" checked, copy only records a pending task in the file manager; nothing is
		// copied yet.
		activity.onCopy();
		assertNotNull(app.getFileManager().getPendingTask());
		// With the copy pending, checking the "sub" folder makes paste visible in the menu.
		page.setChecked(position(page, "sub"), true);
		assertTrue(shown(actionMenu(new FileActionModeCallback(activity), activity), R.id.actionbar_compat_paste));
	}

	@Test
	public void a14OpenAsSendsViewWithTheChosenType() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		File file = new File(folder, "a.txt");
		activity.showOpenWith(file.getPath());
		ShadowLooper.idleMainLooper();
		OpenAsFragment dialog = (OpenAsFragment) activity.getSupportFragmentManager().findFragmentByTag("openas");
		dialog.getView().findViewById(R.id.radio_opa_video).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("video/*", sent.getType());
		assertEquals(Uri.fromFile(file), sent.getData());
		// The chooser is removed through posted work, so the looper is idled before checking it.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isAdded());
	}

	// left alone, the chooser closes itself after two minutes, and only itself
	@Test
	public void openAsClosesAfterTwoMinutes() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		activity.showOpenWith(new File(folder, "a.txt").getPath());
		ShadowLooper.idleMainLooper();
		OpenAsFragment dialog = (OpenAsFragment) activity.getSupportFragmentManager().findFragmentByTag("openas");
		// 60 seconds leave it open; another 61 make 121 seconds, past the two-minute limit, and it
		// closes while the activity keeps running.
		ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(dialog.isAdded());
		ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(dialog.isAdded());
		assertFalse(activity.isFinishing());
	}

	// several operations get a first row for the screen of all; each row opens its own
	@Test
	public void a34ProgressManagerListsEachOperation() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		// Creating a DeleteTask registers it in the progress registry, as the row count below
		// shows; the first is tied to the folder page, the second to no page.
		DeleteTask first = new DeleteTask(app, app.getFileManager().getCurrentPage());
		DeleteTask second = new DeleteTask(app, null);
		View indicator = new View(activity);
		indicator.setId(R.id.actionbar_compat_item_refresh_progress);
		// A click on a view carrying the progress indicator's id opens the progress pane, as a tap
		// on the indicator would.
		activity.onClick(indicator);
		ShadowLooper.idleMainLooper();
		GridView list = (GridView) activity.findViewById(R.id.progress_pane).findViewById(R.id.foldergrid);
		// One row for the screen of all operations plus one for each of the two tasks gives 3.
		assertEquals(3, list.getAdapter().getCount());
		String row = texts(list.getAdapter().getView(1, null, list));
		// Row 1 is the first task and shows its operation type and the folder it works on.
		assertTrue(row, row.contains(first.getProgressTypeString()) && row.contains(folder.getPath()));
		list.performItemClick(null, 0, 0);
		// Row 0 opens the screen of all operations, which gets progress id 0.
		assertEquals(0L, shadowOf(activity).getNextStartedActivity().getLongExtra("progress_id", -1L));
		list.performItemClick(null, 2, 2);
		// Row 2 opens the second task's own screen with its id.
		assertEquals(second.getItem(), shadowOf(activity).getNextStartedActivity().getLongExtra("progress_id", 0L));
	}

	@Test
	public void a35ReportsDialogListsReportsAndCancels() throws Exception {
		DeleteTask task = new DeleteTask(app, null);
		task.getReports().add(new ReportItem(R.drawable.ic_action_delete, "/x/locked.txt", "I/O error", 1000L));
		// The progress screen reads its title and the operation to show from these extras.
		Intent intent = new Intent(app, AXProgressActivity.class).putExtra("Title", "Progress").putExtra("progress_id", task.getItem());
		AXProgressActivity screen = Robolectric.buildActivity(AXProgressActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		GridView reports = (GridView) screen.findViewById(R.id.foldergrid);
		assertEquals(1, reports.getAdapter().getCount());
		String row = texts(reports.getAdapter().getView(0, null, reports));
		assertTrue(row, row.contains("/x/locked.txt") && row.contains("I/O error"));
		// Cancel removes the operation from the registry and closes the screen.
		screen.findViewById(R.id.actionbar_compat_cancel_text).performClick();
		assertNull(ProgressRegistry.find(task.getItem()));
		assertTrue(screen.isFinishing());

		// the reports of a running operation: it ends without reports and leaves the registry, then a rotation
		DeleteTask running = new DeleteTask(app, null);
		ActivityController<AXProgressActivity> controller = Robolectric.buildActivity(
				AXProgressActivity.class, new Intent(intent).putExtra("progress_id", running.getItem())).setup();
		// Execution runs inline, but the loop still waits up to 500 times 10 ms for the task to
		// leave the registry before the check.
		running.execute();
		for (int i = 0; i < 500 && ProgressRegistry.find(running.getItem()) != null; i++)
			Thread.sleep(10);
		Configuration rotated = new Configuration(app.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The rotation recreates the screen; the finished operation has no reports, so the list is
		// empty.
		screen = controller.configurationChange(rotated).get();
		assertEquals(0, ((GridView) screen.findViewById(R.id.foldergrid)).getAdapter().getCount());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void a38TopBarShowsTitleSortSpinnerAndRefresh() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		ViewGroup top = (ViewGroup) activity.findViewById(R.id.actionbar_compat_top);
		assertNotNull(top.findViewById(R.id.menu_new));
		View refresh = activity.findViewById(R.id.actionbar_compat_item_refresh);
		View spinner = activity.findViewById(R.id.actionbar_compat_item_refresh_progress);
		// While refreshing, the refresh button is hidden and the spinner takes its place.
		activity.getActionBarController().setRefreshing(true);
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());

		// a folder page gets the sort spinner, which opens the sort panel; the home list has none
		activity.getActionBarController().onRootPageLeft();
		assertTrue(texts(top), texts(top).contains(app.getString(R.string.sortby)));
		// A click on the spinner opens the right-hand drop-down panel.
		top.findViewById(R.id.right_spinner_id).performClick();
		assertTrue(((AXDropDownPanel) activity.findViewById(R.id.topPanel_right)).isOpen());
		activity.getActionBarController().onRootPageEntered();
		assertFalse(texts(top), texts(top).contains(app.getString(R.string.sortby)));
	}

	// a theme chosen in the settings, then a rotation: the activity is made again on the same folder
	@Test
	public void a38RecreateShowsTheThemeAndTheSameFolder() {
		app.getFileManager().setCurrentPath(folder.getPath());
		ActivityController<AndroXplorerHomeActivity> controller = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup();
		// The theme setting is committed synchronously, so the pause and resume below can already
		// see it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Settings.KEY_DARK_THEME, true).commit();
		controller.pause().resume();
		Configuration rotated = new Configuration(app.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The rotation makes the activity again; it must come back with the chosen theme and the
		// same folder.
		controller.configurationChange(rotated);
		ShadowLooper.idleMainLooper();
		AndroXplorerHomeActivity activity = controller.get();
		// getThemeResId is not public, so it is called through reflection.
		assertEquals(R.style.Theme_AndroXplorer, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
		ItemProvider page = app.getFileManager().getCurrentPage();
		assertEquals(folder.getPath(), page.getPath());
		// The recreated grid is bound to the same page and lists as many items as it holds.
		assertEquals(page.getItemCount(), grid(activity).getAdapter().getCount());
		assertTrue(texts(activity.findViewById(R.id.actionbar_compat_top)).contains(app.getString(R.string.sortby)));
	}

	// the top bar follows the page: a folder (at start, from the logo) sorts, the home list has the logo
	@Test
	public void a36TopBarFollowsThePage() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		ViewGroup top = (ViewGroup) activity.findViewById(R.id.actionbar_compat_top);
		String sortBy = app.getString(R.string.sortby);
		assertTrue(texts(top), texts(top).contains(sortBy));
		// On the home list the sort spinner is gone.
		activity.openFolder(Constants.HOME_PATH);
		assertFalse(texts(top), texts(top).contains(sortBy));
		// The logo goes to the home path setting, set here to the test folder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainSettings.KEY_HOME_PATH, folder.getPath()).commit();
		// The first child of the top bar acts as the logo.
		top.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(folder.getPath(), app.getFileManager().getCurrentPath());
		assertTrue(texts(top), texts(top).contains(sortBy));
	}

	// back from a fixed page goes to the home list
	@Test
	public void a3BackFromFixedPagesGoesHome() {
		AndroXplorerHomeActivity activity = start(null);
		String[] pages = { Constants.APPS_PATH, Constants.PAGE_NETWORK, Constants.PAGE_TOOLS, Constants.RECYCLE_PATH, Constants.SEARCH_PATH };
		for (String page : pages) {
			activity.openFolder(page);
			activity.onBackPressed();
			// The page path serves as the assertion message, so a failure names the page that did
			// not go home.
			assertEquals(page, Constants.HOME_PATH, app.getFileManager().getCurrentPath());
		}
	}

	// the Favorites entry of the path bar shows its own (empty) list
	@Test
	public void a3FavoritesShowsItsOwnList() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		ViewGroup pathBar = (ViewGroup) activity.findViewById(R.id.path_bar);
		for (int i = 0; i < pathBar.getChildCount(); i++)
			if (texts(pathBar.getChildAt(i)).contains(app.getString(R.string.page_favorites)))
				pathBar.getChildAt(i).performClick();
		assertEquals(Constants.PAGE_FAVORITES, app.getFileManager().getCurrentPath());
		assertEquals(0, grid(activity).getAdapter().getCount());
	}

	@Test
	public void newIsHiddenOnTheHomeList() {
		AndroXplorerHomeActivity activity = start(null);
		// The top bar is rebuilt explicitly for the home list before the New button is looked up.
		activity.getActionBarController().buildTopBar();
		assertNull(activity.findViewById(R.id.actionbar_compat_top).findViewById(R.id.menu_new));
	}

	// the grid rows: name, then size and date; checked rows are marked; tiles of a grid show the name only
	@Test
	public void folderGridRowsShowDetails() {
		AndroXplorerHomeActivity activity = start(folder.getPath());
		ItemProvider page = app.getFileManager().getCurrentPage();
		GridView grid = grid(activity);
		int pos = position(page, "a.txt");
		View row = grid.getAdapter().getView(pos, null, grid);
		// The row shows the name, then the size of five bytes, then two spaces before the date.
		assertTrue(texts(row), texts(row).startsWith("a.txt|5 B  "));
		// An unchecked row has no background; checking the item gives its row one.
		assertNull(row.getBackground());
		page.setChecked(pos, true);
		assertNotNull(grid.getAdapter().getView(pos, null, grid).getBackground());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainSettings.KEY_GRID_MODE, true)
				.putString(MainSettings.KEY_COLUMNS, "3").commit();
		((FolderGridFragment) activity.getSupportFragmentManager().findFragmentByTag("pane0")).refreshView();
		row = grid.getAdapter().getView(pos, null, grid);
		// In grid mode each tile hides its details view, so only the name is shown.
		assertEquals(View.GONE, row.findViewById(R.id.folder_item_details).getVisibility());
	}

	@Test
	public void thumbnailIsScaledDownByPowersOfTwo() throws Exception {
		File file = new File(folder, "big.png");
		// A 1000 by 800 PNG is written with the desktop ImageIO library so that a real image file
		// exists for the loader.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1000, 800, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
		Bitmap thumb = ThumbnailLoader.createThumbnail(new FileEntry(file.getPath()));
		// For this image the divisor comes out as 4: 1000 / 4 = 250 and 800 / 4 = 200.
		assertEquals(250, thumb.getWidth());
		assertEquals(200, thumb.getHeight());
	}
}
