/*
 * Drives the app's root-shell jobs (new folder, listing, remount, chmod), its saved-server page,
 * SMB browsing, copy, cut and delete, and media streaming end to end, then checks the parsing
 * rules those jobs use. setUp builds a fresh home activity per test with tasks forced inline, so
 * each UI action followed by idle() leaves the pane loaded. The helpers open a path in pane0,
 * answer the latest dialog, and wait for ProgressRegistry to empty. SMB tests start a real smbd on
 * a free port through startSamba and destroy it in a finally block. The tests need root and the
 * sh, smbd, pdbedit, ip and nmbd tools on the host.
 */
package net.renvivel.androxplorerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jcifs.netbios.NbtAddress;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.shell.RootShell;
import net.renvivel.androxplorerbase.shell.ShellException;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.UrlUtils;
import net.renvivel.androxplorerpro.filelist.DirectoryEntry;
import net.renvivel.androxplorerpro.filelist.LocalFilePage;
import net.renvivel.androxplorerpro.filelist.RemotePage;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.provider.ServerProvider;
import net.renvivel.androxplorerpro.services.AXStreamService;
import net.renvivel.androxplorerpro.ui.FolderGridFragment;

/**
 * The SMB, stream and root-shell jobs, run through the app's pages and tasks. SMB runs against a
 * samba started here on this machine (ax.test.smb.host, 127.0.0.1 by default); the NetBIOS name
 * lookup against an nmbd in a network namespace (ax.test.netns.net, 10.231.7 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class NetRootJobsTest {
	/**
	 * Read once when the class loads, so an override has to be given as a JVM system property
	 * before the tests start; it is both where smbd is reached and the address saved for servers.
	 */
	private static final String SMB_HOST = System.getProperty("ax.test.smb.host", "127.0.0.1");
	/**
	 * Only three octets: a26 appends .1 for the host end of the veth pair and .2 for the end
	 * inside the namespace.
	 */
	private static final String NETNS_NET = System.getProperty("ax.test.netns.net", "10.231.7");

	/**
	 * Gives each test a fresh root; startSamba puts its files under "samba" there, and a9A10
	 * reaches the share through that same path.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AndroXplorerHomeActivity activity;
	private AndroXplorerApp app;

	@Before
	public void setUp() {
		// tasks run their background part at once on the calling thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup() drives the activity through create, start and resume, so fragment pane0 exists
		// before pane() looks it up.
		activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
		app = (AndroXplorerApp) activity.getApplication();
		// Flushes work posted during activity startup so every test begins from a settled main
		// looper.
		idle();
	}

	/**
	 * The main looper is paused under Robolectric, so posted callbacks such as reload results and
	 * toasts run only when this is called.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Merges stderr into stdout so a failure message carries the error, and reads all output
	 * before waitFor so a full pipe cannot stall the child; a nonzero exit becomes an IOException,
	 * which a26 uses to detect a host without network namespaces.
	 */
	private static String sh(String cmd) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException(cmd + ": " + out);
		return out;
	}

	/**
	 * Linear scan by name; returns null when absent, and the cast fails if the matching item is
	 * not a DirectoryEntry.
	 */
	private static DirectoryEntry find(ItemProvider page, String name) {
		for (ListItem item : page.getItems())
			if (name.equals(item.getName()))
				return (DirectoryEntry) item;
		return null;
	}

	/** The pane shows dir as the root page (a page registers itself in the page cache). */
	private LocalFilePage showAsRoot(File dir) {
		// Built before open so the pane picks up this very instance from the page cache; the
		// assertSame below fails if the pane built its own.
		LocalFilePage page = new LocalFilePage(dir.getPath());
		open(dir.getPath());
		assertSame(page, app.getFileManager().getCurrentPage());
		return page;
	}

	/** Types text into the activity's one-line question and presses OK. */
	private static void answer(String text) {
		// Assumes the latest dialog's view is a single EditText; any other dialog makes the cast
		// throw.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		// The positive button runs the dialog's handler, and with the inline executor the idle()
		// after it finishes the resulting task.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- root jobs

	@Test
	public void a7CreateFolderAsRoot() {
		File dir = tmp.getRoot();
		LocalFilePage page = showAsRoot(dir);
		activity.onNew();
		// onNew first offers a choice of what to create; item 0 is the folder entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // a folder
		answer("made by root");
		// Checks both the disk and the page's own listing, so the job must update the page without
		// a manual refresh.
		assertTrue(new File(dir, "made by root").isDirectory());
		DirectoryEntry made = find(page, "made by root");
		assertTrue(made.isDirectory());
		assertEquals(new File(dir, "made by root").getPath(), made.getPath());

		// a second folder of the same name: mkdir fails and the user is told
		activity.onNew();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer("made by root");
		assertEquals(app.getString(R.string.process_cant_create_folder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void a30RootFolderListing() throws Exception {
		File dir = tmp.getRoot();
		// Three bytes, which is the size asserted below.
		Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
		new File(dir, "sub").mkdir();
		new File(dir, ".hidden").createNewFile();
		Files.createSymbolicLink(new File(dir, "link").toPath(), new File(dir, "a.txt").toPath());
		LocalFilePage page = showAsRoot(dir);

		// Three entries: a.txt, sub and link; .hidden is left out of the listing.
		assertEquals(3, page.getItemCount());
		assertEquals(3, find(page, "a.txt").getSize());
		assertTrue(find(page, "sub").isDirectory());
		assertTrue(find(page, "link").isLink());
		// The link was created with an absolute target, so the page reports that full path.
		assertEquals(new File(dir, "a.txt").getPath(), find(page, "link").getLinkTarget());
		assertNull(find(page, ".hidden"));

		// the folder goes away: the refresh fails, says so and keeps the listing
		sh("rm -r '" + dir + "'");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		idle();
		assertEquals(app.getString(R.string.error_loading_folder), ShadowToast.getTextOfLatestToast());
		// The failed refresh leaves the earlier three entries in place.
		assertEquals(3, page.getItemCount());
	}

	@Test
	public void a31Remount() throws Exception {
		File mnt = tmp.newFolder("mnt");
		try {
			// Mounting needs root; a ShellException here routes the test to the fallback branch
			// instead of failing.
			RootShell.exec("mount -t tmpfs axtest '" + mnt + "'");
		} catch (ShellException refused) {
			// a machine that refuses mounts refuses the remount too (rw keeps it harmless)
			assertFalse(RootShell.remount(mnt.getPath(), "rw"));
			return;
		}
		try {
			showAsRoot(mnt);
			// The first press remounts the tmpfs read-only, the second back to read-write;
			// /proc/mounts lines read "device mountpoint type options", so a match on " mountpoint
			// " whose text contains " ro," means the options start with ro.
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mount));
			idle();
			assertTrue(sh("grep ' " + mnt + " ' /proc/mounts").contains(" ro,"));
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mount));
			idle();
			assertTrue(sh("grep ' " + mnt + " ' /proc/mounts").contains(" rw,"));
		} finally {
			// Unmounted in finally so the tmpfs does not stay mounted over the temporary folder
			// when an assertion fails.
			RootShell.exec("umount '" + mnt + "'");
		}
	}

	@Test
	public void a32ChmodAsRootAndRelist() throws Exception {
		File file = tmp.newFile("f.bin");
		// Fixes a known starting mode so the change to 600 is observable.
		sh("chmod 644 '" + file + "'");
		LocalFilePage page = showAsRoot(tmp.getRoot());
		// setChecked takes a position, found here by locating the entry in the page's item array.
		page.setChecked(Arrays.asList(page.getItems()).indexOf(find(page, "f.bin")), true);
		activity.onChmod();
		// Octal 600 yields rw-------; the page's string adds a leading type character "-", which
		// the POSIX string below does not have.
		answer("600");
		assertEquals("-rw-------", find(page, "f.bin").getPermissions());
		// The relist after chmod must not duplicate the entry.
		assertEquals(1, page.getItemCount());
		assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(
				Files.getPosixFilePermissions(file.toPath())));
	}

	// ---- saved servers, SMB and the stream service

	private void addServer(String address, String name) {
		// Column keys of ServerProvider; server__id holds the address, which may include ":port",
		// and anonymous means no credentials are stored.
		ContentValues values = new ContentValues();
		values.put("server__id", address);
		values.put("server_name", name);
		values.put("server_path", "/");
		values.put("server_anonymous", true);
		// insert returns null when the row was not stored, so the assertion catches a rejected
		// server.
		assertNotNull(app.getContentResolver().insert(ServerProvider.CONTENT_URI, values));
	}

	private FolderGridFragment pane() {
		// Returns null if no fragment carries tag pane0, and the callers then fail with a
		// NullPointerException.
		return (FolderGridFragment) activity.getSupportFragmentManager().findFragmentByTag("pane0");
	}

	private void open(String path) {
		// Sets the path first so reload(true) loads that page; with inline tasks the idle() leaves
		// it fully listed.
		app.getFileManager().setCurrentPath(path);
		pane().reload(true);
		idle();
	}

	private int position(String name) {
		ListItem[] items = app.getFileManager().getCurrentPage().getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].getName().equals(name))
				return i;
		// fail throws, so the -1 after it is unreachable but still required by the compiler.
		fail(name + " not listed");
		return -1;
	}

	/**
	 * Sets the Wi-Fi state seen through the app's WifiManager; the tests turn it on before each
	 * network-bound action.
	 */
	private void wifi(boolean on) {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	@Test
	public void a26SavedServersListedAndNamesRefreshed() throws Exception {
		// The process id in the name keeps concurrent runs on one machine from sharing a namespace
		// or veth names.
		String ns = "axnb" + ProcessHandle.current().pid();
		String host = NETNS_NET + ".2";
		Process nmbd = null;
		try {
			// Creates a veth pair with one end in the namespace at .2 and the host end at .1; any
			// failing step makes sh throw, and the catch falls back to loopback.
			sh("ip netns add " + ns + " && ip link add " + ns + "h type veth peer name " + ns + "n"
					+ " && ip link set " + ns + "n netns " + ns + " && ip addr add " + NETNS_NET + ".1/24 dev "
					+ ns + "h && ip link set " + ns + "h up && ip netns exec " + ns + " ip addr add " + host
					+ "/24 dev " + ns + "n && ip netns exec " + ns + " ip link set " + ns + "n up");
			// nmbd is given the NetBIOS name and workgroup the refreshed entry is later expected
			// to show, and listens only on the namespace end.
			File conf = sambaConf(tmp.newFolder("nmbd"), "netbios name = AXNBHOST\nworkgroup = AXGROUP\n"
					+ "interfaces = " + ns + "n\n");
			nmbd = new ProcessBuilder("ip", "netns", "exec", ns, "nmbd", "--foreground",
					"-s", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(conf + ".log")).start();
			// Polls up to 20 times at 500 ms, about ten seconds, for nmbd to answer; it carries on
			// even if nmbd never does.
			for (int i = 0; i < 20 && !answers(host); i++)
				Thread.sleep(500);
		} catch (IOException noNamespace) {
			// no network namespace here: the lookup meets nobody at the loopback address
			host = "127.0.0.1";
		}
		try {
			addServer(host, "saved");
			open(Constants.PAGE_NETWORK);
			ItemProvider page = app.getFileManager().getCurrentPage();
			assertTrue(page instanceof StoragePage);
			// The saved server is assumed to be the page's first item.
			assertEquals(host, ((ServerEntry) page.getItem(0)).getAddress());
			assertEquals("saved", page.getItem(0).getName());

			wifi(true);
			// The refresh with Wi-Fi on looks up the saved address; a reply from nmbd replaces the
			// name with "AXNBHOST AXGROUP", while at loopback nobody answers and "saved" stays.
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
			idle();
			String name = app.getFileManager().getCurrentPage().getItem(0).getName();
			assertEquals(host.equals("127.0.0.1") ? "saved" : "AXNBHOST AXGROUP", name);
		} finally {
			if (nmbd != null)
				nmbd.destroy();
			// The trailing "; true" makes the command succeed even when the namespace was never
			// created, so cleanup cannot throw.
			sh("ip netns del " + ns + " 2>/dev/null; true");
		}
	}

	// New on the servers page saves an smb:// address: listed at once, its shares open on a tap
	@Test
	public void a26NewServerSavedAndOpened() throws Exception {
		int port = freePort();
		Process smbd = startSamba(port, new byte[10]);
		try {
			// pdbedit -t reads the password and its confirmation from stdin, hence "se cret"
			// twice; using this samba's smb.conf stores user root in its private directory.
			sh("printf 'se cret\\nse cret\\n' | pdbedit -s '" + tmp.getRoot() + "/samba/smb.conf' -a -u root -t");
			open(Constants.PAGE_NETWORK);
			int saved = app.getFileManager().getCurrentPage().getItemCount();
			// Empty text, no host, a non-smb scheme and a non-numeric port are each expected to be
			// rejected, leaving the count unchanged.
			for (String bad : new String[] { "", "smb://", "http://" + SMB_HOST + "/", "smb://" + SMB_HOST + ":x/" }) {
				activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
				answer(bad);
			}
			assertEquals(saved, app.getFileManager().getCurrentPage().getItemCount());
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
			// "WORKGROUP;" is the domain and %20 decodes to the space in "se cret", matching the
			// fields asserted below.
			answer("smb://WORKGROUP;root:se%20cret@" + SMB_HOST + ":" + port + "/");
			// The new entry is listed under host:port.
			int pos = position(SMB_HOST + ":" + port);
			ServerEntry server = (ServerEntry) app.getFileManager().getCurrentPage().getItem(pos);
			assertEquals(SMB_HOST + ":" + port, server.getAddress());
			assertEquals(Arrays.asList("root", "se cret", "WORKGROUP", false),
					Arrays.asList(server.getUserName(), server.getPassword(), server.getDomain(), server.isAnonymous()));
			wifi(true);
			pane().onItemOpened(pos);
			idle();
			assertTrue(app.getFileManager().getCurrentPage() instanceof RemotePage);
			position("pub");
		} finally {
			smbd.destroy();
		}
	}

	/**
	 * True when a NetBIOS node-status query to host returns any names; no answer surfaces as an
	 * IOException and gives false.
	 */
	private static boolean answers(String host) {
		try {
			return NbtAddress.getAllByAddress(host).length > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the daemon's runtime directories under dir so it writes nothing to system paths; the
	 * caller's text goes directly after "[global]" and must end in a newline because the lines are
	 * concatenated.
	 */
	private static File sambaConf(File dir, String global) throws IOException {
		for (String sub : new String[] { "pid", "lock", "state", "cache", "private", "log" })
			new File(dir, sub).mkdir();
		File conf = new File(dir, "smb.conf");
		Files.write(conf.toPath(), ("[global]\n" + global + "bind interfaces only = yes\n"
				+ "pid directory = " + dir + "/pid\nlock directory = " + dir + "/lock\n"
				+ "state directory = " + dir + "/state\ncache directory = " + dir + "/cache\n"
				+ "private dir = " + dir + "/private\nlog file = " + dir + "/log/log.%m\n"
				+ "load printers = no\ndisable spoolss = yes\n").getBytes());
		return conf;
	}

	/** A guest share "pub" with sub/ and media.mp3 on a samba at SMB_HOST:port. */
	private Process startSamba(int port, byte[] media) throws Exception {
		// newFolder throws if "samba" already exists, so each test can start only one samba this
		// way.
		File dir = tmp.newFolder("samba");
		File share = new File(dir, "share");
		new File(share, "sub").mkdirs();
		Files.write(new File(share, "sub/a.txt").toPath(), "a".getBytes());
		Files.write(new File(share, "media.mp3").toPath(), media);
		// NT1 and ntlm auth allow the older SMB1 protocol, "map to guest = Bad User" turns logins
		// with unknown user names into guests, and force user root makes files on the share owned
		// by root.
		File conf = sambaConf(dir, "interfaces = lo\nsmb ports = " + port + "\nserver min protocol = NT1\n"
				+ "ntlm auth = yes\nmap to guest = Bad User\n[pub]\npath = " + share + "\nguest ok = yes\nread only = no\nforce user = root\n");
		Process smbd = new ProcessBuilder("smbd", "--foreground", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log")).start();
		// Tries to connect up to 120 times at 250 ms, about thirty seconds; the first accepted
		// connection means smbd is listening, and the socket is closed on return.
		for (int i = 0; i < 120; i++) {
			try (Socket s = new Socket(SMB_HOST, port)) {
				return smbd;
			} catch (IOException notYet) {
				Thread.sleep(250);
			}
		}
		// On timeout the daemon is killed and its log is put into the exception message.
		smbd.destroy();
		throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(dir, "smbd.log").toPath())));
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; the socket closes on return so smbd can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void a27BrowseShareAndBack() throws Exception {
		int port = freePort();
		Process smbd = startSamba(port, new byte[10]);
		try {
			addServer(SMB_HOST + ":" + port, "box");
			open(Constants.PAGE_NETWORK);
			wifi(true);
			pane().onItemOpened(0);
			idle();
			// The server page path ends in a slash, and share and folder names are appended to it.
			String server = "smb://" + SMB_HOST + ":" + port + "/";
			assertEquals(server, app.getFileManager().getCurrentPath());
			assertTrue(app.getFileManager().getCurrentPage() instanceof RemotePage);
			pane().onItemOpened(position("pub"));
			idle();
			pane().onItemOpened(position("sub"));
			idle();
			assertEquals(server + "pub/sub/", app.getFileManager().getCurrentPath());
			assertEquals("a.txt", app.getFileManager().getCurrentPage().getItem(0).getName());
			// a cancelled load ends the page's loading too (each ended load counts)
			ItemProvider page = app.getFileManager().getCurrentPage();
			// Starting a load and cancelling it at once must still raise the load count by exactly
			// one.
			int loads = page.getLoadState();
			page.startTask(app, false);
			page.cancelTask(app);
			idle();
			assertEquals(loads + 1, page.getLoadState());

			// Each back press goes up one level: from sub/ to pub/, then to the server, then to
			// the network page.
			activity.onBackPressed();
			idle();
			assertEquals(server + "pub/", app.getFileManager().getCurrentPath());
			activity.onBackPressed();
			activity.onBackPressed();
			idle();
			assertEquals(Constants.PAGE_NETWORK, app.getFileManager().getCurrentPath());
		} finally {
			smbd.destroy();
		}
	}

	/** Checks the named entries of the pane's page. */
	private void check(String... names) {
		for (String name : names)
			app.getFileManager().getCurrentPage().setChecked(position(name), true);
	}

	/** Checks the named entries, copies or cuts them, pastes them into the folder. */
	private void paste(String into, boolean cut, String... names) throws Exception {
		// Selection happens on the page shown before the call; open then switches the pane to the
		// target before pasting.
		check(names);
		if (cut)
			activity.onCut();
		else
			activity.onCopy();
		open(into);
		activity.onPaste();
		await();
	}

	/** Waits until every operation has ended and left the registry, none with reports. */
	private static void await() throws Exception {
		// Waits up to 1000 times 10 ms, about ten seconds, then asserts the registry is empty.
		for (int i = 0; i < 1000 && !ProgressRegistry.getAll().isEmpty(); i++)
			Thread.sleep(10);
		assertTrue(ProgressRegistry.getAll().isEmpty());
		idle();
	}

	// copy and cut with a share on either side, folders with their contents; delete on the server
	@Test
	public void a9A10CopyCutAndDeleteOnAShare() throws Exception {
		int port = freePort();
		Process smbd = startSamba(port, new byte[10]);
		File share = new File(tmp.getRoot(), "samba/share");
		// Made straight on disk inside the share so it appears in the share's listing.
		new File(share, "dst").mkdir();
		File local = tmp.newFolder("local");
		Files.write(new File(local, "l.txt").toPath(), "l".getBytes());
		String pub = "smb://" + SMB_HOST + ":" + port + "/pub/";
		try {
			open(pub);
			// Copies the share's sub folder with its contents, giving local/sub/a.txt.
			paste(local.getPath(), false, "sub");
			assertEquals("a", new String(Files.readAllBytes(new File(local, "sub/a.txt").toPath())));
			// The pane now shows the local folder, so l.txt is cut from there into the share's sub
			// folder.
			paste(pub + "sub/", true, "l.txt");
			assertFalse(new File(local, "l.txt").exists());
			open(pub);
			// sub now holds a.txt and l.txt, so copying it into dst gives dst/sub/l.txt.
			paste(pub + "dst/", false, "sub");
			assertEquals("l", new String(Files.readAllBytes(new File(share, "dst/sub/l.txt").toPath())));
			open(pub);
			// Cutting the 10-byte media file moves it out of the share.
			paste(local.getPath(), true, "media.mp3");
			assertEquals(10, new File(local, "media.mp3").length());

			open(pub);
			// After media.mp3 was cut, sub and dst are all the share holds, so deleting them
			// empties it.
			check("sub", "dst");
			activity.onDelete();
			await();
			// the operation leaves the registry just before it posts its reload to the main thread
			for (int i = 0; i < 500 && app.getFileManager().getCurrentPage().getItemCount() != 0; i++) {
				Thread.sleep(10);
				idle();
			}
			assertEquals(0, app.getFileManager().getCurrentPage().getItemCount());
			assertEquals(0, share.list().length);
		} finally {
			smbd.destroy();
		}
	}

	@Test
	public void a28StreamNetworkMediaOverHttp() throws Exception {
		byte[] media = new byte[300000];
		// Truncating i * 31 to a byte gives a repeating pattern, so a wrong offset in the range
		// check shows up as different bytes.
		for (int i = 0; i < media.length; i++)
			media[i] = (byte) (i * 31);
		int port = freePort();
		Process smbd = startSamba(port, media);
		try {
			open("smb://" + SMB_HOST + ":" + port + "/pub/");
			// Opening a media file on a share is expected to start AXStreamService and a view of
			// an http URL on loopback port 5322.
			pane().onItemOpened(position("media.mp3"));
			idle();
			Intent started = shadowOf(activity).getNextStartedService();
			assertEquals(AXStreamService.class.getName(), started.getComponent().getClassName());
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals("audio/mpeg", view.getType());
			assertTrue(view.getDataString().startsWith("http://127.0.0.1:5322/"));

			org.robolectric.android.controller.ServiceController<AXStreamService> service =
					Robolectric.buildService(AXStreamService.class, started).create().startCommand(0, 1);
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(view.getDataString()).openConnection();
				// Both ends of an HTTP range are inclusive, so 100000-100009 is 10 bytes, matching
				// copyOfRange's exclusive end of 100010, and 300000 is the total in Content-Range.
				http.setRequestProperty("Range", "bytes=100000-100009");
				assertEquals(206, http.getResponseCode());
				assertEquals("bytes 100000-100009/300000", http.getHeaderField("Content-Range"));
				try (InputStream in = http.getInputStream()) {
					assertArrayEquals(Arrays.copyOfRange(media, 100000, 100010), in.readAllBytes());
				}
				HttpURLConnection whole = (HttpURLConnection) new URL(view.getDataString()).openConnection();
				// Without a Range header the whole file is expected with status 200.
				assertEquals(200, whole.getResponseCode());
				try (InputStream in = whole.getInputStream()) {
					assertArrayEquals(media, in.readAllBytes());
				}
			} finally {
				service.destroy();
			}
		} finally {
			smbd.destroy();
		}
	}

	// ---- rules the jobs rest on

	@Test
	public void lsLinesOfToolboxBusyboxAndGnuLs() {
		// The owner page supplies the parent path, so a relative name "app" becomes /system/app.
		ItemProvider owner = new LocalFilePage("/system");
		// Toolbox style: no link count, and no size for directories.
		DirectoryEntry dir = new DirectoryEntry("drwxr-xr-x root     root              2012-01-01 12:00 app", owner, 0);
		assertTrue(dir.isValid() && dir.isDirectory() && !dir.isLink());
		assertEquals("/system/app", dir.getPath());
		// A name containing a space is kept whole.
		DirectoryEntry file = new DirectoryEntry("-rw-r--r-- root     root         1234 2012-01-01 12:00 build prop", owner, 0);
		assertEquals("build prop", file.getName());
		assertEquals(1234, file.getSize());
		assertEquals("-rw-r--r--", file.getPermissions());
		DirectoryEntry link = new DirectoryEntry("lrwxrwxrwx root     root              2012-01-01 12:00 bin -> /system/xbin", owner, 0);
		assertTrue(link.isLink() && !link.isDirectory());
		assertEquals("bin", link.getName());
		assertEquals("/system/xbin", link.getLinkTarget());
		// Busybox and GNU style with a link count; a date with a year instead of a time is taken
		// as midnight, and GregorianCalendar months start at 0, so March is 2.
		DirectoryEntry old = new DirectoryEntry("-rwsr-x---    1 root     shell       5 Mar  4  2019 su", owner, 0);
		assertEquals(5, old.getSize());
		assertEquals(new java.util.GregorianCalendar(2019, 2, 4).getTimeInMillis(), old.getLastModified());
		// A device line shows "1, 3" where a size would be; the entry stays valid with size 0.
		DirectoryEntry device = new DirectoryEntry("crw-rw-rw- 1 root root 1, 3 Jan  5 10:00 null", owner, 0);
		assertTrue(device.isValid());
		assertEquals(0, device.getSize());
		// An absolute name is used as the path, and only its last component becomes the name.
		DirectoryEntry absolute = new DirectoryEntry("drwx------ 2 root root 40 Jan  5 10:00 /data/new dir", owner, 0);
		assertEquals("/data/new dir", absolute.getPath());
		assertEquals("new dir", absolute.getName());
		// Neither the "total" line nor an error line is a valid entry.
		assertFalse(new DirectoryEntry("total 16", owner, 0).isValid());
		assertFalse(new DirectoryEntry("ls: /x: No such file or directory", owner, 0).isValid());
	}

	@Test
	public void credentialsOutOfSmbUrls() {
		// Filled in the order user, password, domain, as the asserts show.
		String[] out = { "", "", "" };
		// Only the authority is parsed, so "x@y" in the path is ignored; "WORK;jo:p%40ss:w" gives
		// domain WORK, user jo and password "p@ss:w", since the password runs from the first colon
		// and %40 decodes to @.
		assertTrue(UrlUtils.parseCredentials("smb://WORK;jo:p%40ss:w@host/share/x@y/", out));
		assertArrayEquals(new String[] { "jo", "p@ss:w", "WORK" }, out);
		out = new String[] { "", "", "" };
		assertTrue(UrlUtils.parseCredentials("smb://guest@host/", out));
		assertArrayEquals(new String[] { "guest", "", "" }, out);
		// A URL without credentials returns false and leaves the array untouched, so "guest" from
		// the previous call remains.
		assertFalse(UrlUtils.parseCredentials("smb://host/share/a@b.txt", out));
		assertEquals("guest", out[0]);
	}

	@Test
	public void rootShellReportsFailingCommand() throws Exception {
		// Each line of output is a list element; "0" shows the shell runs as root.
		assertEquals(Arrays.asList("0"), RootShell.exec("id -u"));
		try {
			RootShell.exec("ls /no-such-dir-ax");
			fail("no ShellException");
		} catch (ShellException e) {
			// The exception message is expected to carry the command's error text.
			assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
		}
		// A command with no output yields an empty list.
		List<String> none = RootShell.exec("true");
		assertTrue(none.isEmpty());
	}
}
