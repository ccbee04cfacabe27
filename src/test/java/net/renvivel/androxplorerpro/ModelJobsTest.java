/*
 * Robolectric tests that build the home activity on a temporary folder and exercise browsing,
 * sorting, selection, file operations, the recycle bin, search, thumbnails and the path and
 * archive helpers. setUp writes a fixed tree before each test: a.txt (5 bytes), b.html (17 bytes),
 * c.jpg (1 byte) and sub/deep.txt (4 bytes). open creates the activity on its first call and
 * reuses it after that. The tests then drive the activity through grid clicks, menu items and
 * dialogs, and read the results back from the file manager's current page and the disk. Most steps
 * idle the main looper so that posted UI work has run before anything is asserted.
 */
package net.renvivel.androxplorerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.ThumbnailListener;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.filelist.ActionItem;
import net.renvivel.androxplorerpro.filelist.AppItem;
import net.renvivel.androxplorerpro.filelist.DirectoryItem;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.filelist.FolderOperations;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.progress.ProgressTask;
import net.renvivel.androxplorerpro.provider.AssociationProvider;
import net.renvivel.androxplorerpro.provider.ServerProvider;
import net.renvivel.androxplorerpro.services.AXAlbumCacheService;
import net.renvivel.androxplorerpro.services.AXAppsCacheService;
import net.renvivel.androxplorerpro.tasks.ThumbnailTask;
import net.renvivel.androxplorerpro.ui.AXDropDownPanel;
import net.renvivel.androxplorerpro.ui.AXFragmentTextFile;
import net.renvivel.androxplorerpro.ui.PathResolver;
import net.renvivel.androxplorerpro.ui.PathUtils;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {
	/**
	 * Robolectric application, cast so the tests can reach its file manager and settings.
	 */
	private AndroXplorerApp app;
	/**
	 * Fresh temporary root for each test; the size and count assertions depend on the four entries
	 * written into it.
	 */
	private File folder;
	/**
	 * Null until the first open call builds the activity; every later open navigates this same
	 * instance.
	 */
	private AndroXplorerHomeActivity activity;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTask background work inline on the calling thread, so thumbnail and listing
		// tasks have finished by the time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (AndroXplorerApp) RuntimeEnvironment.getApplication();
		folder = Files.createTempDirectory("axmodel").toFile();
		write(new File(folder, "a.txt"), "hello");
		write(new File(folder, "b.html"), "<p>0123456789</p>");
		write(new File(folder, "c.jpg"), "x");
		new File(folder, "sub").mkdir();
		write(new File(folder, "sub/deep.txt"), "deep");
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Returns the page shown after navigation. On the first call the path is set before the
	 * activity is built, so the activity starts on that folder instead of opening a default one
	 * first.
	 */
	private ItemProvider open(String path) {
		if (activity == null) {
			app.getFileManager().setCurrentPath(path);
			activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
		} else
			activity.openFolder(path);
		// Runs the listing and view updates that opening posted; without it the page and grid
		// could still show the previous folder.
		ShadowLooper.idleMainLooper();
		return app.getFileManager().getCurrentPage();
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.pane_first).findViewById(R.id.foldergrid);
	}

	/**
	 * Clicks the grid cell at the item's page index, which assumes the grid shows the page's items
	 * in page order. The click passes a null view.
	 */
	private void tap(ItemProvider page, String name) {
		int pos = position(page, name);
		grid().performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Linear search by display name. A missing name fails the test and lists the names that are
	 * present, which makes ordering failures readable.
	 */
	private static int position(ItemProvider page, String name) {
		for (int i = 0; i < page.getCount(); i++)
			if (page.getItem(i).getName().equals(name))
				return i;
		throw new AssertionError(name + " not in " + names(page));
	}

	private static List<String> names(ItemProvider page) {
		List<String> names = new ArrayList<String>();
		for (ListItem item : page.getItems())
			names.add(item.getName());
		return names;
	}

	// what the grid shows under the entry's name
	private String details(ItemProvider page, String name) {
		// Builds a fresh row from the adapter with no view to recycle, so the text reflects the
		// item's current state rather than a cached row.
		View row = grid().getAdapter().getView(position(page, name), null, grid());
		return ((TextView) row.findViewById(R.id.folder_item_details)).getText().toString();
	}

	// picks the options-menu entry and answers its one-line prompt
	private void menuAnswer(int id, String text) {
		shadowOf(activity).clickMenuItem(id);
		// Assumes the prompt opened by the menu item is the latest dialog and that its custom view
		// is the EditText itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Checks items straight on the page model without touching the grid, so selection mode is not
	 * entered through the UI.
	 */
	private ItemProvider select(String... names) {
		ItemProvider page = app.getFileManager().getCurrentPage();
		for (String name : names)
			page.setChecked(position(page, name), true);
		return page;
	}

	@Test
	public void a2BrowseFolderAndOpenSubfolder() throws Exception {
		ItemProvider page = open(folder.getPath());
		assertTrue(page instanceof FolderOperations);
		// The fixture gives four entries, and the folder is expected to sort ahead of the files.
		assertEquals(4, grid().getAdapter().getCount());
		assertEquals("sub", names(page).get(0));
		// Written before the tap so the subfolder already holds a file with that name when it is
		// opened.
		write(new File(folder, "sub/.probe"), "mine");
		tap(page, "sub");
		page = app.getFileManager().getCurrentPage();
		assertEquals(new File(folder, "sub").getPath(), page.getPath());
		assertEquals(List.of("deep.txt"), names(page));
		// the write check leaves a user's file of its marker's name alone
		assertTrue(new File(folder, "sub/.probe").exists());
	}

	@Test
	public void a3PathBarListsTheFolderChain() {
		// with no activity the servers page has no path entries
		assertEquals(0, new StoragePage().getNavigationItems(app).length);
		open(new File(folder, "sub").getPath());
		List<String> paths = new ArrayList<String>();
		for (Object item : app.getFileManager().getPathFolders())
			paths.add(((net.renvivel.androxplorerbase.model.FolderItem) item).path);
		// The path-folder entries must include the root, the temp folder and the subfolder;
		// containsAll allows extra ancestors of the temp directory.
		assertTrue(paths.toString(), paths.containsAll(List.of("/", folder.getPath(), folder.getPath() + "/sub")));
		// One path-bar child view for each path-folder entry.
		assertEquals(paths.size(), ((android.view.ViewGroup) activity.findViewById(R.id.path_bar)).getChildCount());
		// The trailing slash is ignored when the display name is taken.
		assertEquals("sub", PathUtils.getDisplayName(folder.getPath() + "/sub/", app));
		assertEquals(app.getString(R.string.home_recycle), PathUtils.getDisplayName(Constants.RECYCLE_PATH, app));
	}

	@Test
	public void a4SortBySizeThenReverse() {
		open(folder.getPath());
		View sortButton = new View(activity);
		sortButton.setId(R.id.right_spinner_id);
		activity.onClick(sortButton);
		GridView panel = (GridView) ((AXDropDownPanel) activity.findViewById(R.id.topPanel_right)).getContent();
		int size = -1;
		for (int i = 0; i < panel.getAdapter().getCount(); i++)
			if (((ListItem) panel.getAdapter().getItem(i)).id == R.id.radio_size)
				size = i;
		// Clicks the size entry found above; the same click is repeated later to flip the
		// direction.
		panel.performItemClick(null, size, 0);
		ShadowLooper.idleMainLooper();
		// Ascending by size with the folder kept first: c.jpg (1) < a.txt (5) < b.html (17).
		assertEquals(List.of("sub", "c.jpg", "a.txt", "b.html"), names(app.getFileManager().getCurrentPage()));
		activity.onClick(sortButton);
		panel.performItemClick(null, size, 0);
		ShadowLooper.idleMainLooper();
		// Descending state is checked by setting index 0.
		assertTrue(app.getSettings().isSortDescending(0));
		// Reversed sizes, 17 > 5 > 1, still with the folder first.
		assertEquals(List.of("sub", "b.html", "a.txt", "c.jpg"), names(app.getFileManager().getCurrentPage()));
		// a holder of the list's lock keeps it through addSorted and sort
		FolderOperations page = (FolderOperations) app.getFileManager().getCurrentPage();
		synchronized (page.items) {
			page.addSorted(new FileItem(new File(folder, "d.txt"), 0), app, 0);
			page.sort(app, 0, false);
			assertTrue(Thread.holdsLock(page.items));
		}
		// After d.txt is added and the sort call runs, the expected list is in name order with the
		// folder first.
		assertEquals(List.of("sub", "a.txt", "b.html", "c.jpg", "d.txt"), names(page));
	}

	@Test
	public void a5SelectAndContextualActions() {
		ItemProvider page = open(folder.getPath());
		int pos = position(page, "a.txt");
		// A long press on a.txt is what enters selection mode and checks that one item.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, pos, pos);
		assertTrue(activity.isSelectionMode());
		assertEquals(1, page.getCheckedCount());
		activity.invertSelection();
		// Inverting 1 of 4 checked leaves sub, b.html and c.jpg checked.
		assertEquals(3, page.getCheckedCount());
		// sub is at index 0, so it is both the first checked item and the first checked index.
		assertEquals("sub", page.getFirstChecked().getName());
		assertEquals(0, page.getFirstCheckedIndex());
		// Deletes the three inverted entries; the checks below cover one deleted file and the one
		// kept file.
		activity.onDelete();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(folder, "b.html").exists());
		assertTrue(new File(folder, "a.txt").exists());
	}

	@Test
	public void a6CreateFolderAndA8Rename() {
		ItemProvider page = open(folder.getPath());
		page.createFolder("made", app);
		assertTrue(new File(folder, "made").isDirectory());
		// Expects the page to hold the new folder at the position its own index reports for
		// position 0.
		assertEquals(position(page, "made"), page.getPosition(0));
		select("a.txt");
		page.rename(app, "renamed.txt");
		assertTrue(new File(folder, "renamed.txt").isFile());
		assertFalse(new File(folder, "a.txt").exists());
		// The MIME type is refreshed from the new name.
		assertEquals("text/plain", page.getItem(position(page, "renamed.txt")).getMimeType());
	}

	@Test
	public void a12ShareBuildsContentUris() {
		open(folder.getPath());
		select("a.txt", "b.html");
		activity.onShare();
		// onShare starts a chooser; the actual send intent is carried as its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("text/*", send.getType());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Content URIs are the app's authority followed by the absolute file path.
		assertEquals("content://net.renvivel.androxplorerpro" + folder.getPath() + "/a.txt", uris.get(0).toString());
		select("c.jpg");
		// With an image checked alongside the two text files, the expected clip type becomes
		// multipart/mixed even though an empty Uri list is passed.
		assertEquals("multipart/mixed", app.getFileManager().getCurrentPage().buildClipMimeType(new ArrayList<Uri>()));
	}

	@Test
	public void a13OpenWithDefaultAppOrAssociationA14OpenAs() {
		ItemProvider page = open(folder.getPath());
		tap(page, "c.jpg");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(folder, "c.jpg")), view.getData());
		assertEquals("image/jpeg", view.getType());

		// Associates text/plain with this app's own package, so tapping a text file opens it in
		// the properties pane instead of starting another activity.
		ContentValues values = new ContentValues();
		values.put(AssociationProvider.ASSOCIATE_PACKAGE, app.getPackageName());
		values.put(AssociationProvider.ASSOCIATE_MIMETYPE, "text/plain");
		app.getContentResolver().insert(AssociationProvider.CONTENT_URI, values);
		tap(page, "a.txt");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.properties_pane).getVisibility());

		activity.showOpenWith(new File(folder, "c.jpg").getPath());
		ShadowLooper.idleMainLooper();
		activity.getSupportFragmentManager().findFragmentByTag("openas").getView().findViewById(R.id.radio_opa_audio).performClick();
		assertEquals("audio/*", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void a18IconsAndThumbnails() throws Exception {
		ItemProvider page = open(folder.getPath());
		assertEquals(R.drawable.ic_folder, page.getItem(position(page, "sub")).getIconResource());
		assertEquals(R.drawable.ic_file_image, page.getItem(position(page, "c.jpg")).getIconResource());
		assertEquals(R.drawable.ic_file_text, page.getItem(position(page, "a.txt")).getIconResource());
		File png = new File(folder, "p.png");
		FileOutputStream out = new FileOutputStream(png);
		// A 300x200 PNG, wider than tall, to check aspect-preserving scaling.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FileItem item = new FileItem(png, IconResolver.getIcon(new FileEntry(png), app));
		item.setMimeType(ArchiveUtils.getMimeType(png.getPath()));
		final Bitmap[] got = new Bitmap[1];
		ThumbnailListener shown = new ThumbnailListener() {
			public void onThumbnailLoaded(ListItem i, Bitmap b, boolean ok, long id) {
				got[0] = ok ? b : null;
			}
		};
		new ThumbnailTask(shown, 7L).execute(new ListItem[] { item });
		ShadowLooper.idleMainLooper();
		// The width is scaled down to 128, and the height follows as 200 × 128 / 300 = 85.33, kept
		// as 85.
		assertEquals(128, got[0].getWidth());
		assertEquals(85, got[0].getHeight());
		// a video shows the frame taken from its middle
		File mp4 = new File(folder, "v.mp4");
		write(mp4, "x");
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "300");
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "200");
		// Metadata durations are in milliseconds and frame times in microseconds: the middle of 2
		// ms is 1 ms, which is 1000 µs, the time of the frame added on the next line.
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
		ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1000, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		item = new FileItem(mp4, 0);
		item.setMimeType(ArchiveUtils.getMimeType(mp4.getPath()));
		new ThumbnailTask(shown, 8L).execute(new ListItem[] { item });
		ShadowLooper.idleMainLooper();
		// The video frame is expected at its full 300 px width, without the 128 px scaling applied
		// to images.
		assertEquals(300, got[0].getWidth());
	}

	@Test
	public void a19InstalledAppsListAndLaunch() throws Exception {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.notes";
		info.activityInfo.name = "com.example.notes.Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.example.notes";
		info.activityInfo.applicationInfo.sourceDir = new File(folder, "c.jpg").getPath();
		info.activityInfo.applicationInfo.nonLocalizedLabel = "Notes";
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);
		// Fills the apps cache from the package manager after the launcher entry is registered;
		// the apps page is opened only afterwards.
		AXAppsCacheService.loadApps(app.getPackageManager());
		ItemProvider page = open(Constants.APPS_PATH);
		AppItem notes = (AppItem) page.getItem(position(page, "Notes"));
		assertEquals("com.example.notes", notes.getPackageName());
		tap(page, "Notes");
		Intent launch = shadowOf(activity).getNextStartedActivity();
		// Tapping the app launches the activity class named in its ResolveInfo.
		assertEquals("com.example.notes.Main", launch.getComponent().getClassName());
	}

	@Test
	public void a20ToolsPageOpensTheTools() {
		ItemProvider page = open(Constants.PAGE_TOOLS);
		// The tools page is expected to hold three entries.
		assertEquals(3, page.getItemCount());
		// no files: the entries show their description, no size or date
		assertEquals(app.getString(R.string.restore_ax), details(page, app.getString(R.string.restore_ax)));
		tap(page, app.getString(R.string.system_info));
		assertEquals(app.getString(R.string.system_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Adds a server row through the provider; its entry on the network page is expected to
		// show empty details.
		ContentValues server = new ContentValues();
		server.put("server__id", "nas");
		server.put("server_path", "/");
		app.getContentResolver().insert(ServerProvider.CONTENT_URI, server);
		assertEquals("", details(open(Constants.PAGE_NETWORK), "nas"));
	}

	// waits for the started file operations, then runs what they posted
	private static void await() throws Exception {
		// Polls every 10 ms, up to 500 times (about five seconds), until no progress task is
		// registered, then runs the UI work those tasks posted.
		for (int i = 0; i < 500 && !ProgressRegistry.getAll().isEmpty(); i++)
			Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	// delete on a folder page moves into the bin; the home tile counts it; restore; delete all empties the bin
	@Test
	public void a21RecycleBinListsAndRestores() throws Exception {
		open(folder.getPath());
		select("a.txt", "b.html", "sub");
		activity.onDelete();
		await();
		// Only the unselected c.jpg is left in the folder.
		assertEquals(List.of("c.jpg"), names(open(folder.getPath())));
		ItemProvider home = open(Constants.HOME_PATH);
		// Bin size is 5 + 17 + 4 (sub/deep.txt) = 26 bytes, over three top-level items.
		assertEquals("26 B (3)", ((ActionItem) home.getItem(position(home, app.getString(R.string.home_recycle)))).getInfo());
		ItemProvider page = open(Constants.RECYCLE_PATH);
		// The bin lists the deleted items by their original names.
		assertEquals(List.of("a.txt", "b.html", "sub"), names(page));
		File sub = new File(folder, "sub");
		DirectoryItem item = (DirectoryItem) page.getItem(position(page, "sub"));
		assertEquals(sub.getPath(), item.getOriginalPath());
		// The folder's size is the 4 bytes of deep.txt.
		assertEquals(4, item.getSize());
		tap(page, "sub");
		// In the bin, a tap toggles the check state instead of opening the folder.
		assertEquals(1, page.getCheckedCount());
		activity.onRestore();
		await();
		assertEquals("deep", new String(Files.readAllBytes(new File(sub, "deep.txt").toPath())));
		// The restored folder leaves the bin; the two files stay in it.
		assertEquals(List.of("a.txt", "b.html"), names(app.getFileManager().getCurrentPage()));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_all));
		await();
		// Emptying the bin leaves only the no-media marker file in the bin directory.
		assertEquals(List.of(Constants.NOMEDIA_FILE_NAME), List.of(new File(AXAlbumCacheService.getCacheDir(Constants.RECYCLE_DIR_NAME)).list()));
		assertEquals(List.of("sub", "c.jpg"), names(open(folder.getPath())));
	}

	// a folder on another volume (a tmpfs) than the bin: its items are copied into the bin, then
	// deleted, and copied back by restore; a file gone since the list was shown is reported once
	@Test
	public void a21DeleteOnAnotherVolumeRecycles() throws Exception {
		// /dev/shm is a tmpfs, so this folder is on a different volume from the bin.
		File other = Files.createTempDirectory(new File("/dev/shm").toPath(), "axmodel").toFile();
		new File(other, "sub").mkdir();
		write(new File(other, "sub/deep.txt"), "deep");
		write(new File(other, "vanish.tmp"), "gone");
		open(other.getPath());
		select("sub");
		activity.onDelete();
		await();
		// Only the selected folder was moved out.
		assertEquals(List.of("vanish.tmp"), names(open(other.getPath())));
		ItemProvider page = open(Constants.RECYCLE_PATH);
		assertEquals(List.of("sub"), names(page));
		// The bin entry's path is a directory that holds the recycled folder under its own name.
		assertEquals("deep", new String(Files.readAllBytes(new File(page.getItem(0).getPath(), "sub/deep.txt").toPath())));
		tap(page, "sub");
		activity.onRestore();
		await();
		// After the restore the bin page is empty and the file is back at its original place.
		assertEquals(List.of(), names(app.getFileManager().getCurrentPage()));
		assertEquals("deep", new String(Files.readAllBytes(new File(other, "sub/deep.txt").toPath())));
		open(other.getPath());
		// Removes the file from disk while it is still listed, so the delete below meets a missing
		// source.
		new File(other, "vanish.tmp").delete();
		select("vanish.tmp");
		activity.onDelete();
		// Waits on the task directly instead of calling await, since its report list has to be
		// read while the task is still registered.
		ProgressTask task = (ProgressTask) ProgressRegistry.getAll().get(0);
		while (!task.isEnded())
			Thread.sleep(10);
		// The missing file produces exactly one report.
		assertEquals(1, task.getReports().size());
		// Takes the ended task out of the registry, which await polls for emptiness.
		ProgressRegistry.remove(task);
		assertEquals(List.of(), names(open(Constants.RECYCLE_PATH)));
		new File(other, "sub/deep.txt").delete();
		new File(other, "sub").delete();
		// The tmpfs folder is outside the test root, so the test removes its contents and asserts
		// that the folder itself is gone.
		assertTrue(other.delete());
	}

	@Test
	public void a33SearchFindsNamesBelowHome() {
		// Search runs below the configured home path, so that path is pointed at the test root
		// first.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainSettings.KEY_HOME_PATH, folder.getPath()).commit();
		open(folder.getPath());
		// The uppercase query still finds deep.txt, so the expected match ignores case.
		menuAnswer(R.id.menu_search, "DEEP");
		ItemProvider page = app.getFileManager().getCurrentPage();
		assertEquals(Constants.SEARCH_PATH, page.getPath());
		assertEquals(List.of("deep.txt"), names(page));
		assertEquals(folder.getPath() + "/sub/deep.txt", page.getItem(0).getPath());
	}

	@Test
	public void a37ListFilesByDate() throws Exception {
		write(new File(folder, "new.lst"), "1");
		write(new File(folder, "old.lst"), "2");
		// Gives old.lst an mtime of 1,000,000 ms, well before new.lst's, so it is listed first.
		new File(folder, "old.lst").setLastModified(1000000L);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainSettings.KEY_LIST_FOLDER, folder.getPath()).commit();
		open(folder.getPath());
		shadowOf(activity).clickMenuItem(R.id.menu_list_files);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter shown = dialog.getListView().getAdapter();
		// Oldest first.
		assertEquals(List.of("old.lst", "new.lst"), List.of(shown.getItem(0).toString(), shown.getItem(1).toString()));
		// Clicking index 1 (new.lst) opens it in the text viewer fragment in the properties pane.
		shadowOf(dialog).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		AXFragmentTextFile viewer = (AXFragmentTextFile) activity.getSupportFragmentManager().findFragmentById(R.id.properties_pane);
		assertEquals(new File(folder, "new.lst").getPath(), viewer.getArguments().getString("path"));

		// Points the list folder at a path that does not exist, to get the missing-folder toast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainSettings.KEY_LIST_FOLDER, folder.getPath() + "/gone").commit();
		shadowOf(activity).clickMenuItem(R.id.menu_list_files);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.list_folder_missing), ShadowToast.getTextOfLatestToast());
	}

	// kinds by name: archive, database, key file, volume; MIME types; unreadable archives count 0
	@Test
	public void archiveUtilsKindsByName() throws Exception {
		assertEquals(ArchiveUtils.ZIP, ArchiveUtils.getArchiveType("/x/A.ZIP", ""));
		assertEquals(ArchiveUtils.GZIP, ArchiveUtils.getArchiveType("/x/a.tar.gz", ""));
		assertEquals(ArchiveUtils.LHA, ArchiveUtils.getArchiveType("/x/a.lzh", ""));
		// Only the last name's extension counts, so a .zip directory in the path does not make its
		// child an archive.
		assertEquals(0, ArchiveUtils.getArchiveType("/x.zip/readme", ""));
		assertEquals(0, ArchiveUtils.getDatabaseType("/x/p.KDBX"));
		// .KDBX matches whatever its case, while a .kdb name gives -1.
		assertEquals(-1, ArchiveUtils.getDatabaseType("/x/p.kdb"));
		assertTrue(ArchiveUtils.isKeyFile("/x/k" + Constants.KEY_FILE_EXTENSION));
		for (String volume : new String[] { "a.7z.001", "a.part2.rar", "a.r00", "a.z01" })
			assertTrue(volume, ArchiveUtils.isMultiVolume("/x/" + volume));
		assertFalse(ArchiveUtils.isMultiVolume("/x/a.rar"));
		assertEquals("image/jpeg", ArchiveUtils.getMimeType("/x/P.JPG"));
		assertNull(ArchiveUtils.getMimeType("/x/noext"));
		assertTrue(ArchiveUtils.isMediaFile("/x/s.mp3"));
		assertFalse(ArchiveUtils.isMediaFile("/x/s.txt"));
		write(new File(folder, "bad.zip"), "not a zip");
		// Content that is not a valid archive, and a plain text file, both count 0 entries.
		assertEquals(0, ArchiveUtils.countEntries(new File(folder, "bad.zip").getPath(), ""));
		assertEquals(0, ArchiveUtils.countEntries(new File(folder, "a.txt").getPath(), ""));
	}

	// local entries wrap java.io.File; smb:// paths resolve names and parents the jcifs way
	@Test
	public void fileEntryLocalAndSmb() {
		FileEntry a = new FileEntry(folder.getPath(), "a.txt");
		assertTrue(a.isLocal());
		assertEquals(5L, a.length());
		// a.txt already exists, so createNewFile returns false.
		assertFalse(a.createNewFile());
		assertEquals(folder.getPath(), a.getParentEntry().getPath());
		// Four children: a.txt, b.html, c.jpg and sub.
		assertEquals(4, new FileEntry(folder).listFiles().length);
		assertTrue(a.renameTo(new FileEntry(folder.getPath(), "z.txt")));
		assertTrue(new File(folder, "z.txt").exists());
		assertEquals(0, new FileEntry(folder).getSortOrder());
		FileEntry smb = new FileEntry("smb://host/share/", "docs/");
		assertFalse(smb.isLocal());
		// Joining the parent path and the child name gives one slash between them, and the child
		// keeps its trailing slash.
		assertEquals("smb://host/share/docs/", smb.getPath());
		assertEquals("smb://host/share/", smb.getParentEntry().getPath());
		// A server root with no share has no parent entry.
		assertNull(new FileEntry("smb://host/").getParentEntry());
	}

	// selection counts, first checked index over null entries, load state, paths
	@Test
	public void pageStateRules() {
		FolderOperations page = new FolderOperations(folder.getPath());
		FileItem one = new FileItem(new File(folder, "a.txt"), 0);
		// A null slot at index 0 checks that the count and first-index lookups step past empty
		// entries.
		page.setItems(new ListItem[] { null, one });
		page.setChecked(1, true);
		// Checking the same index twice still counts once.
		page.setChecked(1, true);
		assertEquals(1, page.getCheckedCount());
		assertEquals(1, page.getFirstCheckedIndex());
		// Load state starts at 0 and becomes 1 after one setLoading(true)/setLoading(false) cycle.
		assertEquals(0, page.getLoadState());
		page.setLoading(true);
		page.setLoading(false);
		assertEquals(1, page.getLoadState());
		assertFalse(page.isReadOnly());
		// A folder that does not exist is read-only.
		assertTrue(new FolderOperations(folder.getPath() + "/gone").isReadOnly());
		assertEquals("/a/c", PathUtils.getCanonicalPath("/a/./b/../c"));
		// Walks up from the missing x/y to the nearest directory that exists, which is the test
		// root.
		assertEquals(folder.getPath(), PathResolver.nearestExisting(folder.getPath() + "/x/y"));
	}
}
