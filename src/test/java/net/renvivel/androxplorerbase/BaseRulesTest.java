package net.renvivel.androxplorerbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.renvivel.androxplorerbase.items.BaseItem;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.tasks.BaseTask;
import net.renvivel.androxplorerbase.ui.ActionMenu;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.util.Settings;
import net.renvivel.androxplorerbase.util.UriHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of the helper library that the jobs rest on: sorting, path keys and path parts, shell
 * quoting, the task callbacks, the per-pane sort settings and toasts from worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file item as the file tasks build it: folders carry a trailing separator. */
    static class Entry extends BaseItem {
        final String path;

        Entry(String path, boolean directory, long size, long lastModified) {
            this.path = directory ? path + "/" : path;
            this.directory = directory;
            this.size = size;
            this.lastModified = lastModified;
        }

        @Override
        public String getDisplayPath() {
            return path;
        }
    }

    private static String[] sorted(int mode, boolean descending, ListItem... items) {
        ListItem[] copy = items.clone();
        Arrays.sort(copy, new ItemComparator(mode, descending));
        String[] names = new String[copy.length];
        for (int i = 0; i < copy.length; i++) {
            names[i] = copy[i].getName();
        }
        return names;
    }

    @Test
    public void sortsFoldersFirstByEachModeAndReversesWithinThem() {
        ListItem dir = new Entry("/d/zeta", true, 0, 5);
        ListItem a = new Entry("/d/b.txt", false, 300, 1);
        ListItem b = new Entry("/d/A.zip", false, 100, 3);
        ListItem c = new Entry("/d/c.jpg", false, 200, 2);

        assertArrayEquals(new String[] {"zeta", "A.zip", "b.txt", "c.jpg"}, sorted(0, false, a, b, c, dir));
        assertArrayEquals(new String[] {"zeta", "c.jpg", "b.txt", "A.zip"}, sorted(0, true, a, b, c, dir));
        assertArrayEquals(new String[] {"zeta", "b.txt", "c.jpg", "A.zip"}, sorted(1, false, a, b, c, dir));
        assertArrayEquals(new String[] {"zeta", "A.zip", "c.jpg", "b.txt"}, sorted(1, true, a, b, c, dir));
        assertArrayEquals(new String[] {"zeta", "A.zip", "c.jpg", "b.txt"}, sorted(2, false, a, b, c, dir));
        assertArrayEquals(new String[] {"zeta", "b.txt", "c.jpg", "A.zip"}, sorted(2, true, a, b, c, dir));
        assertArrayEquals(new String[] {"zeta", "c.jpg", "b.txt", "A.zip"}, sorted(3, false, a, b, c, dir));
        // an unknown mode sorts by name
        assertArrayEquals(sorted(0, false, a, b, c, dir), sorted(9, false, a, b, c, dir));
    }

    @Test
    public void itemNameAndPathComeFromTheDisplayPath() {
        Entry dir = new Entry("/sdcard/Music", true, 0, 0);
        assertEquals("/sdcard/Music/", dir.getDisplayPath());
        assertEquals("/sdcard/Music", dir.getPath());
        assertEquals("Music", dir.getName());
        dir.setName("Songs");
        assertEquals("Songs", dir.getName());
        assertTrue(new Entry("/x/.hidden", false, 0, 0).isHidden());
    }

    @Test
    public void oneKeyPerFolderWhateverTheTrailingSeparator() {
        assertEquals(PathKey.fromPath("/sdcard/Music"), PathKey.fromPath("/sdcard/Music/"));
        assertEquals(PathKey.fromPath("/"), PathKey.fromPath("/"));
        assertNotEquals(PathKey.fromPath("/sdcard/Music"), PathKey.fromPath("/sdcard/music"));
        assertNotEquals(PathKey.fromPath("/"), PathKey.fromPath(""));
        Entry file = new Entry("/sdcard/a.jpg", false, 1, 1);
        assertEquals(PathKey.fromPath("/sdcard/a.jpg"), file.getCacheKey());
        assertEquals("image%2Fjpeg", PathKey.encode("image/jpeg"));
    }

    @Test
    public void pathPartsOfLocalAndNetworkPaths() {
        assertEquals("/sdcard", DateFormatter.getParent("/sdcard/Music/"));
        assertEquals("/", DateFormatter.getParent("/sdcard"));
        assertNull(DateFormatter.getParent("/"));
        assertNull(DateFormatter.getParent("relative"));
        assertEquals("smb://host/share/", DateFormatter.getParent("smb://host/share/dir/"));
        assertEquals("smb://", DateFormatter.getParent("smb://host/"));
        assertNull(DateFormatter.getParent("smb://"));
        assertTrue(DateFormatter.isNetworkPath("SMB://host/share"));
        assertFalse(DateFormatter.isNetworkPath("/smb/host"));
        assertEquals("gz", DateFormatter.getExtension("/a.b/c.tar.gz"));
        assertEquals("", DateFormatter.getExtension("/a.b/README"));
        assertEquals("Music", DateFormatter.getFileName("/sdcard/Music/"));
        assertEquals("1.5 MB", DateFormatter.formatSize(1536 * 1024, "B"));
        assertEquals("512 B", DateFormatter.formatSize(512, "B"));
        assertEquals("512", DateFormatter.formatSize(512, ""));
        assertEquals("1:30", DateFormatter.formatDuration(90000));
        assertEquals("0:00", DateFormatter.formatDuration(0));
    }

    @Test
    public void pathsInsideAnArchiveAreContainerPaths() throws Exception {
        File dir = tmp.newFolder("d");
        File zip = new File(dir, "a.zip");
        new FileOutputStream(zip).close();
        assertTrue(DateFormatter.isContainerPath(zip.getPath() + "/inner/x.txt"));
        assertTrue(DateFormatter.canExtract(zip.getPath(), null));
        assertFalse(DateFormatter.isContainerPath(zip.getPath()));
        assertFalse(DateFormatter.isContainerPath(dir.getPath() + "/missing/x.txt"));
        assertFalse(DateFormatter.canExtract(dir.getPath(), null));
    }

    @Test
    public void quotedPathReachesTheShellUnchanged() throws Exception {
        String name = "it's a \"dir\" $HOME `x` \\ ;";
        Process p = new ProcessBuilder("sh", "-c", "printf %s " + DateFormatter.quote(name)).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        assertEquals(name, out.readLine());
        assertEquals(0, p.waitFor());
    }

    /** Records each callback with the thread it ran on. */
    static class Recorder extends BaseTask<Void, Integer, String> {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final boolean cancelInside;

        Recorder(boolean cancelInside) {
            this.cancelInside = cancelInside;
        }

        private String where() {
            return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
        }

        @Override
        protected void onPreExecute() {
            calls.add("pre@" + where());
        }

        @Override
        protected String doInBackground(Void... params) {
            calls.add("background" + params.length + "@" + where());
            publishProgress(1);
            if (cancelInside) {
                cancel(false);
            }
            return "done";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress" + values[0] + "@" + where());
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add("post:" + result + "@" + where());
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled@" + where());
        }
    }

    /** Runs the main looper until the task has delivered its result or its cancellation. */
    private static void finish(Recorder task) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String last = "";
        while (!last.startsWith("post") && !last.startsWith("cancelled") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            last = task.calls.isEmpty() ? "" : task.calls.get(task.calls.size() - 1);
        }
    }

    @Test
    public void taskRunsInBackgroundAndCallsBackOnTheMainLooperInOrder() throws Exception {
        Recorder task = new Recorder(false);
        task.start();
        finish(task);
        assertEquals(Arrays.asList("pre@main", "background0@worker", "progress1@main", "post:done@main"), task.calls);

        Recorder cancelled = new Recorder(true);
        cancelled.executeTask();
        finish(cancelled);
        assertTrue(cancelled.isCancelled());
        assertEquals(Arrays.asList("pre@main", "background0@worker", "progress1@main", "cancelled@main"),
                cancelled.calls);
    }

    /** A raw task as the pages' loaders are: it reads its missing arguments as Void[]. */
    @SuppressWarnings("rawtypes")
    static class RawTask extends BaseTask {
        @Override
        protected Object doInBackground(Object... params) {
            return ((Void[]) params).length;
        }
    }

    @Test
    public void rawTaskStartedWithoutArgumentsGetsAnEmptyVoidArray() throws Exception {
        RawTask task = new RawTask();
        task.start();
        assertEquals(0, task.get());
    }

    @Test
    public void sortModeAndDirectionAreKeptPerPane() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication()) {
        };
        settings.setSortMode(2, 1);
        settings.toggleSortOrder(1);
        assertEquals(2, settings.getSortMode(1));
        assertTrue(settings.isSortDescending(1));
        assertEquals(0, settings.getSortMode(0));
        assertFalse(settings.isSortDescending(0));
        settings.toggleSortOrder(1);
        assertFalse(settings.isSortDescending(1));
    }

    @Test
    public void toastsFromAWorkerThreadAreShownOnTheMainLooper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(Notifier.from(null));
        final Notifier notifier = Notifier.from(app);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                notifier.show("copied", 1);
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamUriLosesItsCredentials() {
        Uri uri = Uri.parse("smb://DOM;user:pass@host/share/a%20b.mp3");
        assertEquals("smb://host/share/a%20b.mp3", UriHelper.resolve(uri, null).toString());
        assertEquals("smb://guest@host/share/a%20b.mp3", UriHelper.resolve(uri, "guest").toString());
    }

    /** Records the options item the menu hands to the activity. */
    public static class MenuHost extends Activity {
        int selected;

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            selected = item.getItemId();
            return true;
        }
    }

    @Test
    public void inflatedOptionsMenuKeepsItsItemsAndRoutesSelectionToTheActivity() {
        MenuHost host = Robolectric.setupActivity(MenuHost.class);
        ActionMenu menu = new ActionMenu(host);
        new MenuInflater(host).inflate(net.renvivel.androxplorerpro.R.menu.home, menu);
        assertEquals(12, menu.size());
        assertEquals(net.renvivel.androxplorerpro.R.id.menu_refresh, menu.getItem(0).getItemId());
        assertTrue(menu.findItem(net.renvivel.androxplorerpro.R.id.menu_help).getIcon() != null);
        menu.findItem(net.renvivel.androxplorerpro.R.id.menu_mount).setVisible(false);
        assertFalse(menu.getItem(6).isVisible());
        assertTrue(menu.performIdentifierAction(net.renvivel.androxplorerpro.R.id.menu_settings, 0));
        assertEquals(net.renvivel.androxplorerpro.R.id.menu_settings, host.selected);
    }
}
