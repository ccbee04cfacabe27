package net.renvivel.androxplorerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import jp.gr.java_conf.dangan.util.lha.LhaFile;
import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaOutputStream;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerpro.filelist.ArchiveIndexer;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.filelist.FolderOperations;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.filelist.ShortcutItem;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.filelist.TreeNode;
import net.renvivel.androxplorerpro.phone.AXProgressActivity;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.progress.ProgressTask;
import net.renvivel.androxplorerpro.progress.ReportItem;
import net.renvivel.androxplorerpro.provider.ServerProvider;
import net.renvivel.androxplorerpro.provider.ShortcutProviderContract;
import net.renvivel.androxplorerpro.ui.ExtractOptionsFragment;
import net.renvivel.androxplorerpro.ui.FolderGridFragment;
import net.renvivel.androxplorerpro.ui.ReportDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AndroXplorerApp app;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// AsyncTask background work runs inline on the calling thread; results posted to the main
		// looper still wait until the paused looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (AndroXplorerApp) RuntimeEnvironment.getApplication();
		dir = temp.newFolder();
		write(new File(dir, "src/a.txt"), "hello");
		write(new File(dir, "src/sub/b.txt"), "0123456789");
		new File(dir, "dst").mkdir();
	}

	/**
	 * Parent folders are made first so nested paths such as "src/sub/b.txt" can be written in one
	 * call.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** A folder page of the path with the named entries listed and checked. */
	private FolderOperations page(String path, String... checked) {
		FolderOperations page = new FolderOperations(path);
		ListItem[] items = new ListItem[checked.length];
		for (int i = 0; i < checked.length; i++)
			items[i] = new FileItem(new File(path, checked[i]), i);
		page.setItems(items);
		page.checkAll();
		return page;
	}

	/** Waits until no started operation is left in the registry, then runs what they posted. */
	private static void await() throws Exception {
		// Polls at most 1000 times at 10 ms, about 10 seconds, then asserts nothing is still
		// running so a stuck operation fails the test rather than passing unnoticed.
		for (int i = 0; i < 1000 && running(); i++)
			Thread.sleep(10);
		assertFalse(running());
		// Idling afterwards delivers what the finished operations posted to the main thread, such
		// as list refreshes and reports.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A pending item is one still waiting for its paste target, and an ended task can stay listed
	 * while it holds reports; neither counts as running, or await would wait on them for the full
	 * timeout.
	 */
	private static boolean running() {
		for (Object item : ProgressRegistry.getAll())
			if (!((ProgressItem) item).isPending() && !((ProgressTask) item).isEnded())
				return true;
		return false;
	}

	/**
	 * The id of the operation started by startMove or startCompress that is waiting for a
	 * destination; startById on the target page runs it.
	 */
	private long pending() {
		return app.getFileManager().getPendingTask().getItem();
	}

	private ArchivePage open(File archive, String password) {
		ArchivePage page = new ArchivePage(archive.getPath(), password, "");
		page.startTask(app, false);
		// The listing is posted to the main looper, so getItems is empty until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/**
	 * Folders get a trailing slash and entries are joined by spaces, e.g. "sub/ a.txt".
	 */
	private static String names(ArchivePage page) {
		StringBuilder names = new StringBuilder();
		for (ListItem item : page.getItems())
			names.append(item.getName()).append(item.isDirectory() ? "/ " : " ");
		return names.toString().trim();
	}

	private AndroXplorerHomeActivity start(String path) {
		// Set before the activity is built so it opens on this folder.
		app.getFileManager().setCurrentPath(path);
		AndroXplorerHomeActivity activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Types the text into the activity's question and presses OK. */
	private static void answer(String text) {
		// Assumes the latest dialog's view is an EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the named entries of the folder shown, then New, "new archive", its name and password. */
	private void newArchive(AndroXplorerHomeActivity activity, String name, String password, String... checked)
			throws Exception {
		ItemProvider page = app.getFileManager().getCurrentPage();
		// Checks left by an earlier call would otherwise go into the archive too.
		page.uncheckAll();
		for (int i = 0; i < page.getItemCount(); i++)
			if (Arrays.asList(checked).contains(page.getItem(i).getName()))
				((FolderGridFragment) activity.getSupportFragmentManager().findFragmentByTag("pane0")).showItemActions(i);
		activity.onNew();
		// Index 3 is the "new archive" entry of the New list; the name is answered first, then the
		// password.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		answer(name);
		answer(password);
		await();
	}

	/** Taps the named entry of the pane's page. */
	private void tap(FolderGridFragment pane, String name) {
		ItemProvider page = app.getFileManager().getCurrentPage();
		for (int i = 0; i < page.getItemCount(); i++)
			if (page.getItem(i).getName().equals(name))
				pane.onItemOpened(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The entries the first pane's grid shows. */
	private static String shown(AndroXplorerHomeActivity activity) {
		// Reads the grid's adapter rather than the page, so this is what the screen shows.
		ListAdapter grid = ((GridView) activity.findViewById(R.id.pane_first).findViewById(R.id.foldergrid)).getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++)
			names.append(((ListItem) grid.getItem(i)).getName()).append(((ListItem) grid.getItem(i)).isDirectory() ? "/ " : " ");
		return names.toString().trim();
	}

	/**
	 * The progress manager's last operation: the titles of its reports as its screen shows them,
	 * and the cancel there that removes it.
	 */
	private String readReports(AndroXplorerHomeActivity activity) {
		// A bare View with the refresh indicator's id makes onClick act as if the indicator were
		// pressed.
		View indicator = new View(activity);
		indicator.setId(R.id.actionbar_compat_item_refresh_progress);
		activity.onClick(indicator);
		shadowOf(Looper.getMainLooper()).idle();
		GridView list = (GridView) activity.findViewById(R.id.progress_pane).findViewById(R.id.foldergrid);
		// The newest operation is the last entry; an empty list would make this -1.
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(null, last, list.getAdapter().getItemId(last));
		Intent started = shadowOf(activity).getNextStartedActivity();
		AXProgressActivity screen = Robolectric.buildActivity(AXProgressActivity.class, started).setup().get();
		GridView reports = (GridView) screen.findViewById(R.id.foldergrid);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < reports.getAdapter().getCount(); i++)
			titles.append(((TextView) reports.getAdapter().getView(i, null, reports)
					.findViewById(R.id.report_message_title)).getText()).append(' ');
		screen.findViewById(R.id.actionbar_compat_cancel_text).performClick();
		// The screen's cancel must remove the operation the intent names, found through its
		// "progress_id" extra.
		assertNull(ProgressRegistry.find(started.getLongExtra("progress_id", 0L)));
		activity.onClick(indicator);
		return titles.toString().trim();
	}

	private static File lha(File file) throws Exception {
		LhaOutputStream out = new LhaOutputStream(new FileOutputStream(file));
		// "-lhd-" marks a directory entry. "docs/inner" gets no header of its own and exists only
		// through the path of c.txt.
		LhaHeader folder = new LhaHeader("docs/");
		folder.setCompressMethod("-lhd-");
		out.putNextEntry(folder);
		out.closeEntry();
		for (String name : new String[] { "docs/inner/c.txt", "top.txt" }) {
			out.putNextEntry(new LhaHeader(name));
			// Each file holds its own name as content, so reads compare against the entry name.
			out.write(name.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	@Test
	public void a9_deleteFilesShortcutsAndServers() throws Exception {
		FolderOperations files = page(dir + "/src", "a.txt", "sub");
		// startDelete returns how many checked entries it started on: a.txt and sub.
		assertEquals(2, files.startDelete(app, false));
		await();
		assertFalse(new File(dir, "src/a.txt").exists());
		assertFalse(new File(dir, "src/sub").exists());

		ContentResolver cr = app.getContentResolver();
		ContentValues shortcut = new ContentValues();
		shortcut.put(ShortcutProviderContract.SHORTCUT_ID, "1");
		shortcut.put(ShortcutProviderContract.SHORTCUT_NAME, "dst");
		shortcut.put(ShortcutProviderContract.SHORTCUT_PATH, dir + "/dst");
		shortcut.put(ShortcutProviderContract.SHORTCUT_LASTUPDATETIME, 0L);
		cr.insert(ShortcutProviderContract.CONTENT_URI, shortcut);
		ShortcutsPage shortcuts = new ShortcutsPage();
		Cursor c = cr.query(ShortcutProviderContract.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		shortcuts.setItems(new ListItem[] { new ShortcutItem(c, shortcuts, 0, false) });
		c.close();
		shortcuts.checkAll();
		assertEquals(1, shortcuts.startDelete(app, false));
		await();
		// Deleting a shortcut removes only its provider row; the folder it points to stays.
		assertTrue(new File(dir, "dst").exists());
		c = cr.query(ShortcutProviderContract.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		ContentValues server = new ContentValues();
		server.put("server__id", "127.0.0.1");
		server.put("server_name", "home");
		server.put("server_anonymous", 1);
		cr.insert(ServerProvider.CONTENT_URI, server);
		StoragePage servers = new StoragePage();
		c = cr.query(ServerProvider.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		servers.setItems(new ListItem[] { new ServerEntry(c, 0) });
		c.close();
		servers.checkAll();
		assertEquals(1, servers.startDelete(app, false));
		await();
		c = cr.query(ServerProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void a10_copyThenCutAndPaste() throws Exception {
		// false copies: the source file is asserted to still exist below.
		page(dir + "/src", "a.txt", "sub").startMove(app, false);
		assertTrue(page(dir + "/dst").startById(pending()));
		await();
		assertEquals("hello", read(new File(dir, "dst/a.txt")));
		assertEquals("0123456789", read(new File(dir, "dst/sub/b.txt")));
		assertTrue(new File(dir, "src/a.txt").exists());

		new File(dir, "moved").mkdir();
		// true cuts, so the source folder is gone after the paste.
		page(dir + "/src", "sub").startMove(app, true);
		assertTrue(page(dir + "/moved").startById(pending()));
		await();
		assertTrue(new File(dir, "moved/sub/b.txt").exists());
		assertFalse(new File(dir, "src/sub").exists());
	}

	@Test
	public void a11_compressAndCreateArchiveWithPassword() throws Exception {
		page(dir + "/src", "sub").startCompress(app, false);
		assertTrue(page(dir + "/dst").startById(pending()));
		await();
		ArchivePage zip = open(new File(dir, "dst/sub.zip"), "");
		assertEquals("sub/", names(zip));
		zip.openEntry(0, app);
		assertEquals("b.txt", names(zip));

		// Without a target the archive is written next to the source as "a.txt.zip".
		page(dir + "/src", "a.txt").runCompressTask(app);
		await();
		assertEquals("a.txt", names(open(new File(dir, "src/a.txt.zip"), "")));

		// New archive: the entries checked go in, though the selection is cleared as it starts
		write(new File(dir, "src/c.txt"), "second");
		write(new File(dir, "src/sub/deep/d.txt"), "deep");
		newArchive(start(dir + "/src"), "new.zip", "", "a.txt", "c.txt", "sub");
		ZipFile made = new ZipFile(new File(dir, "src/new.zip"));
		// 6 entries: the four files plus the folder entries "sub/" and "sub/deep/".
		assertEquals(6, made.size());
		for (String name : new String[] { "a.txt", "c.txt", "sub/b.txt", "sub/deep/d.txt" })
			assertEquals(read(new File(dir, "src/" + name)), new String(made.getInputStream(made.getEntry(name)).readAllBytes(), "UTF-8"));
		made.close();

		newArchive(start(dir + "/src"), "new.7z", "secret", "a.txt", "sub");
		File archive = new File(dir, "src/new.7z");
		// With an empty or a wrong password the 7z gives no archive root at all, unlike the zip in
		// rules_ below.
		assertNull(open(archive, "").getArchiveRoot());
		assertNull(open(archive, "wrong").getArchiveRoot());
		ArchivePage page = open(archive, "secret");
		assertNotNull(page.getArchiveRoot());
		assertEquals("sub/ a.txt", names(page));
	}

	@Test
	public void a15_openZipAndLhaListAndEnterFolders() throws Exception {
		page(dir + "/src", "a.txt", "sub").createArchive(app, "t.zip", "");
		await();
		// a tap in the folder opens it; in the pane a file inside is refused, a folder is entered
		AndroXplorerHomeActivity activity = start(dir + "/src");
		FolderGridFragment pane = (FolderGridFragment) activity.getSupportFragmentManager().findFragmentByTag("pane0");
		tap(pane, "t.zip");
		ArchivePage zip = (ArchivePage) app.getFileManager().getCurrentPage();
		assertEquals("sub/ a.txt", shown(activity));
		// An entry's path is the archive's path with the entry name appended.
		assertEquals(dir + "/src/t.zip/a.txt", zip.getItem(1).getPath());
		tap(pane, "a.txt");
		assertEquals(app.getString(R.string.archive_cant_execute), ShadowToast.getTextOfLatestToast());
		assertEquals("sub/ a.txt", shown(activity));
		tap(pane, "sub");
		assertEquals("b.txt", shown(activity));
		// b.txt holds "0123456789", 10 bytes.
		assertEquals(10, zip.getItem(0).getSize());
		// back goes up one folder, then leaves the archive
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sub/ a.txt", shown(activity));
		activity.onBackPressed();
		assertEquals(dir + "/src", app.getFileManager().getCurrentPath());
		// left from a folder inside, it opens again at its top
		tap(pane, "t.zip");
		tap(pane, "sub");
		// Leaving by openFolder while inside "sub" must not keep that folder for the next opening.
		activity.openFolder(dir + "/src");
		tap(pane, "t.zip");
		assertEquals("sub/ a.txt", shown(activity));

		ArchivePage lha = open(lha(new File(dir, "t.lzh")), "");
		assertEquals("docs/ top.txt", names(lha));
		lha.openEntry(0, app);
		assertEquals("inner/", names(lha));
		lha.openEntry(0, app);
		assertEquals("c.txt", names(lha));
	}

	@Test
	public void a16_extractFromDialogAndPastedCopy() throws Exception {
		File lzh = lha(new File(dir, "t.lzh"));
		AndroXplorerHomeActivity activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
		ExtractOptionsFragment dialog = new ExtractOptionsFragment();
		Bundle args = new Bundle();
		// The dialog reads these keys; empty strings are enough here, only the extract folder and
		// archive path matter.
		for (String key : new String[] { "dTitle", "dMessage", "dCurrentFolder", "dSecondFolder", "dThirdFolder" })
			args.putString(key, "");
		args.putString("dExtractToFolder", dir + "/out");
		args.putString("dArchiveFilePath", lzh.getPath());
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "extract");
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getView().findViewById(R.id.extract_to_folder).performClick();
		await();
		assertEquals("docs/inner/c.txt", read(new File(dir, "out/docs/inner/c.txt")));
		assertEquals("top.txt", read(new File(dir, "out/top.txt")));

		ArchivePage page = open(lzh, "");
		page.openEntry(0, app);
		page.checkAll();
		page.startMove(app, false);
		assertTrue(page(dir + "/dst").startById(pending()));
		await();
		// Copying from inside "docs" drops that prefix: docs/inner/c.txt lands as dst/inner/c.txt,
		// and top.txt, outside the checked entries, is not copied.
		assertEquals("docs/inner/c.txt", read(new File(dir, "dst/inner/c.txt")));
		assertFalse(new File(dir, "dst/top.txt").exists());
	}

	@Test
	public void a34_a35_pendingProgressReportsAndCancel() throws Exception {
		page(dir + "/src", "a.txt").startMove(app, false);
		long id = pending();
		// A copy without a destination is already in the registry as a pending item, its source
		// the folder it came from.
		ProgressItem item = ProgressRegistry.find(id);
		assertTrue(ProgressRegistry.getAll().contains(item));
		assertEquals(app.getString(R.string.action_bar_copy), item.getProgressTypeString());
		assertEquals(dir + "/src", item.getSource());

		AndroXplorerHomeActivity activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
		ReportDialogFragment dialog = new ReportDialogFragment();
		Bundle args = new Bundle();
		args.putLong("progress_id", id);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "reports");
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel in the reports dialog removes even an operation that never started.
		dialog.getView().findViewById(R.id.actionbar_compat_cancel_text).performClick();
		assertNull(ProgressRegistry.find(id));

		// a paste onto a name that is taken is reported and leaves the file as it was
		write(new File(dir, "dst/a.txt"), "old");
		page(dir + "/src", "a.txt").startMove(app, false);
		ProgressItem task = ProgressRegistry.find(pending());
		page(dir + "/dst").startById(pending());
		await();
		assertEquals("old", read(new File(dir, "dst/a.txt")));
		List reports = task.getReports();
		assertEquals(1, reports.size());
		ReportItem report = (ReportItem) reports.get(0);
		// The report is titled with the source path and carries the copy icon.
		assertEquals(dir + "/src/a.txt", report.getTitle());
		assertEquals(R.drawable.ic_action_copy, report.getIconResId());
		// an operation that ended with reports stays listed until it is closed from its reports
		assertEquals(dir + "/src/a.txt", readReports(activity));

		// so does a new archive onto a taken name (an extract with a wrong password: rules_ below)
		activity = start(dir + "/src");
		// The new archive's name matches the existing file a.txt, whose content "hello" must
		// survive.
		newArchive(activity, "a.txt", "", "sub");
		assertEquals("hello", read(new File(dir, "src/a.txt")));
		assertEquals(dir + "/src/a.txt", readReports(activity));
		// Closing both operations from their reports leaves the registry empty.
		assertTrue(ProgressRegistry.getAll().isEmpty());
	}

	@Test
	public void viewStartOpensArchivesOnly() throws Exception {
		File lzh = lha(new File(dir, "t.lzh"));
		// the VIEW filter takes an archive, not a folder or a text file
		for (String type : new String[] { "application/x-lzh", "resource/folder", "text/plain" })
			assertEquals(type.endsWith("lzh") ? 1 : 0, app.getPackageManager().queryIntentActivities(
					new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(lzh), type), 0).size());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(lzh));
		AndroXplorerHomeActivity activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class, view).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("docs/ top.txt", shown(activity));
		// a missing archive ends with the error, and the pane's spinner stopped
		view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "gone.zip")));
		activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class, view).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_loading_folder), ShadowToast.getTextOfLatestToast());
		// The error path must still hide the pane's loading spinner.
		assertEquals(View.GONE, activity.findViewById(R.id.pane_first).findViewById(R.id.loading_spinner).getVisibility());
	}

	@Test
	public void rules_wrongPasswordAndTrailingSlashFolders() throws Exception {
		page(dir + "/src", "a.txt").createArchive(app, "p.zip", "secret");
		await();
		File zip = new File(dir, "src/p.zip");
		// a zip lists without its password, but its entries do not extract with a wrong one
		ArchivePage page = open(zip, "wrong");
		// Zip entry names are listed even with the wrong password.
		assertEquals("a.txt", names(page));
		page.checkAll();
		page.startMove(app, false);
		ProgressItem extract = ProgressRegistry.find(pending());
		page(dir + "/dst").startById(pending());
		await();
		assertFalse(new File(dir, "dst/a.txt").exists());
		// The failed entry gives exactly one report and no file at the destination.
		assertEquals(1, extract.getReports().size());
		assertEquals("a.txt", readReports(start(dir + "/src")));
		// indexing takes no progress listener as well
		IInArchive arc = SevenZip.openInArchive(null, new RandomAccessFileInStream(new RandomAccessFile(zip, "r")));
		assertTrue(new ArchiveIndexer("p.zip").indexArchive(arc, "p.zip", null));
		arc.close();

		// LHA tells a folder only by its trailing separator: "docs/" is one folder, not docs/docs
		LhaFile lha = new LhaFile(lha(new File(dir, "t.lzh")));
		ArchiveIndexer indexer = new ArchiveIndexer("t.lzh");
		assertTrue(indexer.indexLha(lha, "t.lzh", app.getFileManager().getProgressListener()));
		// The same LhaFile is indexed again, this time without a listener, and must also succeed.
		assertTrue(new ArchiveIndexer("t.lzh").indexLha(lha, "t.lzh", null));
		lha.close();
		TreeNode docs = (TreeNode) indexer.root.children.get(0);
		assertEquals("docs", docs.name);
		assertTrue(docs.isFolder);
		// "docs/" is the first header, index 0.
		assertEquals(0, docs.index);
		assertEquals(1, docs.children.size());
		assertEquals("inner", ((TreeNode) docs.children.get(0)).name);
	}

}
