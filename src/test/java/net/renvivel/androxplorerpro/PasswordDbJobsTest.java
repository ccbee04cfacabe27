/*
 * Exercises the password-database features end to end through the home activity under Robolectric,
 * then checks the plain-XML and KDBX file rules by calling Database directly. Each test builds its
 * files in a fresh temporary folder: kdbx writes an encrypted database with a known layout, and
 * read opens a file after installing the chosen key file as the active one. UI steps go through
 * helpers that tap a grid item, answer the latest text dialog or fill the new-database dialog.
 * Each of those helpers ends with settle, so queued task results reach the main looper before the
 * next assertion. The active key file and active password entry are static state shared by the app
 * and the tests, so read changes what the app sees.
 */
package net.renvivel.androxplorerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.linguafranca.pwdb.kdbx.Helpers;
import org.linguafranca.pwdb.kdbx.KdbxCreds;
import org.linguafranca.pwdb.kdbx.KdbxHeader;
import org.linguafranca.pwdb.kdbx.KdbxSerializer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import net.renvivel.androxplorerbase.errors.OperationException;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.archive.ArchiveFolder;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.archive.DbInfo;
import net.renvivel.androxplorerpro.archive.DbRootNode;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.parser.errors.DatabaseFormatException;
import net.renvivel.androxplorerpro.security.KeyEntry;
import net.renvivel.androxplorerpro.security.KeyStore;
import net.renvivel.androxplorerpro.security.PasswordStore;
import net.renvivel.androxplorerpro.ui.FolderGridFragment;
import net.renvivel.androxplorerpro.ui.NewPasswordDatabaseFragment;

/** The password database jobs (A22-A25) run through the activity, then the rules of the file forms. */
@RunWith(RobolectricTestRunner.class)
public class PasswordDbJobsTest {
    /**
     * XML fragment inserted into every group and entry the tests write, so each node the parser
     * meets carries a Times element.
     */
    private static final String TIMES = "<Times><LastModificationTime>2020-01-01T00:00:00Z</LastModificationTime>"
            + "<LastAccessTime>2020-01-01T00:00:00Z</LastAccessTime></Times>";

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so files from one test
     * never show up in another's listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AndroXplorerHomeActivity activity;
    private AndroXplorerApp app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // the tasks run their background part at once; their results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The active key file and password entry are set through static setters, so they are
        // cleared here to keep one test's choice from leaking into the next.
        KeyStore.setActive(null);
        PasswordStore.setActive(null);
        // setup() drives the activity through create, start and resume, which makes the first pane
        // load its current path.
        activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
        app = (AndroXplorerApp) activity.getApplication();
        dir = tmp.newFolder("db");
        // Drains the initial folder load so every test starts with an idle main looper.
        settle();
    }

    // A22: the new-database dialog refuses an empty name and a missing key, creates from a password,
    // a key file or both, and the edit dialog changes the master key of the open database.
    @Test
    public void createDatabaseAndChangeMasterKey() throws Exception {
        // A 64-byte random key file; as the only key file in the folder it sits at index 0 of the
        // dialog's key grid, which is the index fill picks below.
        File key = new File(dir, "a.key");
        Files.write(key.toPath(), random(64));
        showFolder();

        NewPasswordDatabaseFragment dialog = newDatabaseDialog();
        // An empty file name is refused with the toast asking for a name.
        fill(dialog, "", "secret", -1);
        assertEquals(app.getString(R.string.axp_need_file_name), ShadowToast.getTextOfLatestToast());
        // A password of a single space with no key file counts as no master key at all, so the
        // dialog refuses and no file is written.
        fill(dialog, "pw", " ", -1);
        assertEquals(app.getString(R.string.axp_need_at_least_one_specified), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "pw.kdbx").exists());
        // The refused attempts leave the same dialog instance open, so it is filled again rather
        // than reopened.
        fill(dialog, "pw", "secret", -1);
        fill(newDatabaseDialog(), "kf", "", 0);
        // The name already ends in ".kdbx", yet the file is both.kdbx and its top group is named
        // "both", as the read below shows.
        fill(newDatabaseDialog(), "both.kdbx", "secret", 0);

        // The top group of a new database is named after the file without its extension.
        assertEquals("pw", topGroup(read("pw.kdbx", "secret", null)).getString("Name"));
        assertEquals("kf", topGroup(read("kf.kdbx", "", key)).getString("Name"));
        assertEquals("both", topGroup(read("both.kdbx", "secret", key)).getString("Name"));
        // With the key file missing, the password alone is refused, so the key file is part of the
        // master key.
        assertOpenRefused("both.kdbx", "secret", null);

        openFromFolder("pw.kdbx", "secret");
        // On an open database page this menu item brings up the same fragment in edit mode;
        // passing a null name in fill leaves the name field untouched.
        shadowOf(activity).clickMenuItem(R.id.menu_export);
        settle();
        fill((NewPasswordDatabaseFragment) activity.getSupportFragmentManager().findFragmentByTag("database"), null, "changed", 0);
        // Changing the master key keeps the database open on the page.
        assertNotNull(page().getDatabase());
        // After the change the old password alone no longer opens the file, while the new password
        // with the key file does.
        assertOpenRefused("pw.kdbx", "secret", null);
        assertEquals("pw", topGroup(read("pw.kdbx", "changed", key)).getString("Name"));
    }

    // A23: a tap on a database file asks its password and lists its top group; a group is entered
    // and left; a wrong password is refused with its message.
    @Test
    public void openDatabaseAndListEntries() throws Exception {
        kdbx("t.kdbx", "pw", "s3cret");
        showFolder();
        // A wrong password shows the unsuccessful-open toast and leaves the page with no database.
        openFromFolder("t.kdbx", "bad");
        assertEquals(app.getString(R.string.database_file_open_unsuccessful), ShadowToast.getTextOfLatestToast());
        assertNull(page().getDatabase());

        openFromFolder("t.kdbx", "pw");
        DbLoadable page = page();
        // The top level lists the group "Internet" and the entry "mail" that kdbx wrote.
        assertEquals(Arrays.asList("Internet", "mail"), titles(page));
        // Positions are looked up by title, since they depend on the order the page lists items
        // in.
        pane().onItemOpened(titles(page).indexOf("Internet"));
        settle();
        assertEquals("/Internet", page.getGroupPath());
        assertEquals(Arrays.asList("web"), titles(page));
        // Back from inside a group returns to the top level of the same database rather than
        // leaving it.
        activity.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Internet", "mail"), titles(page));
    }

    // A24: new, rename and delete on a database page, each saved to the file and read back.
    @Test
    public void createRenameDeleteEntry() throws Exception {
        kdbx("t.kdbx", "pw", "s3cret");
        showFolder();
        openFromFolder("t.kdbx", "pw");

        // On a database page the new command asks straight for a name in a text dialog; the answer
        // is saved to the file at once, so reading the file back shows the new child.
        activity.onNew();
        answer("bank");
        assertTrue(names(topGroup(read("t.kdbx", "pw", null))).contains("bank"));

        // Shows the actions for the "bank" item so that the rename that follows applies to it.
        pane().showItemActions(titles(page()).indexOf("bank"));
        activity.rename(1);
        answer("money");
        // The file is read back with a new Database, so these checks see what was saved, not the
        // in-memory state.
        List<String> saved = names(topGroup(read("t.kdbx", "pw", null)));
        assertTrue(saved.contains("money"));
        assertFalse(saved.contains("bank"));

        pane().showItemActions(titles(page()).indexOf("money"));
        activity.onDelete();
        // Deleting runs as a task whose result arrives through the main looper, hence the settle
        // before the checks.
        settle();
        assertFalse(names(topGroup(read("t.kdbx", "pw", null))).contains("money"));
        assertFalse(titles(page()).contains("money"));
    }

    // A25: a tap on a key file or on a database entry makes it the active one; "new key file"
    // writes 64 random bytes, or 32 when the setting asks for 32.
    @Test
    public void activeEntryKeyFileAndNewKeyFile() throws Exception {
        showFolder();
        activity.onNew();
        // The folder's new command offers a list of types; item 2 is the key-file choice, and
        // newDatabaseDialog uses item 1 for a database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        answer("mykey");
        File created = new File(dir, "mykey.key");
        // Without the setting, a new key file holds 64 bytes.
        assertEquals(64, created.length());
        // The size setting is stored as a string; commit writes it synchronously, so the next new
        // command already sees 32.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_file_size", "32").commit();
        activity.onNew();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // A name starting with "./" still lands in the current folder, with ".key" added.
        answer("./short");
        assertEquals(32, new File(dir, "short.key").length());

        showFolder();
        // Tapping a second key file replaces the first as the active one.
        tapKeyFile("short.key");
        tapKeyFile("mykey.key");
        assertEquals(created.getPath(), KeyStore.getActive().path);
        // a second tap clears it, and a password-only database opens again
        tapKeyFile("mykey.key");
        assertNull(KeyStore.getActive());
        assertEquals(app.getString(R.string.key_file_cleared), ShadowToast.getTextOfLatestToast());

        // The key file was cleared above, so this password-only database opens with the password
        // alone.
        File db = kdbx("t.kdbx", "pw", "s3cret");
        openFromFolder("t.kdbx", "pw");
        // Opening an entry of an open database makes it the active password entry: its decrypted
        // password, its title, and the database path as tag.
        pane().onItemOpened(titles(page()).indexOf("mail"));
        assertEquals("s3cret", PasswordStore.getActive().password);
        assertEquals("mail", PasswordStore.getActive().title);
        assertEquals(db.getPath(), PasswordStore.getActive().tag);
    }

    // A22/A23: a database whose only master key is a key file opens from the grid with an empty password.
    @Test
    public void keyFileOnlyDatabaseOpensWithEmptyPassword() throws Exception {
        // This key file is the only one in the folder, so fill's index 0 selects it.
        Files.write(new File(dir, "a.key").toPath(), random(64));
        showFolder();
        fill(newDatabaseDialog(), "kf", "", 0);
        showFolder();
        // The key file must be active before the tap, since opening takes the master key file from
        // the active key file.
        tapKeyFile("a.key");
        // An empty password is accepted because the key file alone makes up the master key.
        openFromFolder("kf.kdbx", "");
        assertNotNull(page().getDatabase());
    }

    // Plain KeePass XML keeps protected values as text; KDBX hides them with the inner stream in
    // document order, so a saved database still gives back the password after a rename.
    @Test
    public void plainXmlAndKdbxRoundTrip() throws Exception {
        File xml = new File(dir, "t.xml");
        Files.write(xml.toPath(), ("<KeePassFile><Root><Group><Name>t</Name>" + TIMES + entry("mail", "p")
                + "</Group></Root></KeePassFile>").getBytes("UTF-8"));
        Database plain = new Database();
        // With encrypted set to false, open reads the file as plain XML, so any password text is
        // unused.
        ArchiveFolder mail = (ArchiveFolder) topGroup(plain.open(xml.getPath(), "", xml.getPath(), false)).getChild("Entry");
        // In plain XML a Protected value is read back as written, without any inner-stream
        // decoding.
        assertEquals("p", mail.getField("Password").getValue());
        mail.setField("Title", "post");
        plain.save();
        String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // Saving keeps the password as plain text but still marks it Protected, so the flag
        // survives a round trip.
        assertTrue(text, text.contains("<Value Protected=\"True\">p</Value>"));
        assertEquals("post", ((ArchiveFolder) topGroup(read("t.xml", "", null, false)).getChild("Entry")).getField("Title").getValue());

        File file = kdbx("t.kdbx", "pw", "s3cret");
        Database database = new Database();
        // The same open as above but with encrypted set to true, which decrypts the file with the
        // password "pw".
        ArchiveNode top = topGroup(database.open(file.getPath(), "pw", file.getPath(), true));
        ((ArchiveFolder) top.getChild("Entry")).setField("Title", "post");
        database.save();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The saved file still begins with the same four leading bytes as the file kdbx wrote, so
        // save kept the encrypted form.
        assertArrayEquals(new byte[] { 0x03, (byte) 0xd9, (byte) 0xa2, (byte) 0x9a }, Arrays.copyOf(bytes, 4));
        // ISO-8859-1 maps each byte to one character, so the new title never appearing shows the
        // content is not stored in the clear.
        assertFalse(new String(bytes, "ISO-8859-1").contains("post"));
        ArchiveFolder again = (ArchiveFolder) topGroup(read("t.kdbx", "pw", null)).getChild("Entry");
        assertEquals("post", again.getField("Title").getValue());
        // The password still decodes after the title changed, so save re-encoded the protected
        // values in the order the reader consumes them.
        assertEquals("s3cret", again.getField("Password").getValue());
    }

    // A file that is not a database is a format error; a database opened with the wrong master key
    // is refused as such.
    @Test
    public void malformedFileAndWrongKey() throws Exception {
        // An unclosed document, one with no Root, and an empty file must each be rejected as a
        // format error; fail(content) names the input that slipped through.
        for (String content : new String[] { "<KeePassFile><Root><Group>", "<KeePassFile><Meta/></KeePassFile>", "" }) {
            Files.write(new File(dir, "bad.xml").toPath(), content.getBytes("UTF-8"));
            try {
                read("bad.xml", "", null, false);
                fail(content);
            } catch (DatabaseFormatException expected) {
            }
        }
        // 200 random bytes opened as KDBX are a format error, not a wrong key.
        Files.write(new File(dir, "bad.kdbx").toPath(), random(200));
        try {
            read("bad.kdbx", "pw", null);
            fail();
        } catch (DatabaseFormatException expected) {
        }
        kdbx("t.kdbx", "pw", "s3cret");
        File key = new File(dir, "k.key");
        Files.write(key.toPath(), random(32));
        // Adding a key file that was not used at creation is refused, as is a password that
        // differs only in letter case.
        assertOpenRefused("t.kdbx", "pw", key);
        assertOpenRefused("t.kdbx", "pW", null);
    }

    // ---- helpers

    /** Runs what the main looper has due; bounded, so tasks that keep posting fail instead of stalling. */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 tasks are run, so a task that keeps posting new work ends in the assertion
        // below instead of a hang.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++)
            looper.runOneTask();
        assertTrue("the main looper keeps getting work", looper.isIdle());
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // SecureRandom fills the array, so each run gets different key-file contents.
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Title and password are put into the XML text unescaped; for kdbx the password given is
     * already base64 inner-stream output.
     */
    private static String entry(String title, String password) {
        return "<Entry>" + TIMES + "<String><Key>Title</Key><Value>" + title + "</Value></String>"
                + "<String><Key>Password</Key><Value Protected=\"True\">" + password + "</Value></String></Entry>";
    }

    /** A KDBX 3.1 file written by KeePassJava2 alone: entry "mail" and group "Internet" (entry "web"). */
    private File kdbx(String name, String password, String secret) throws Exception {
        File file = new File(dir, name);
        // A fresh header provides the stream encryptor used below for the protected value.
        KdbxHeader header = new KdbxHeader();
        // Closing the stream at the end of the try block finishes the encrypted file before it is
        // returned.
        try (OutputStream out = KdbxSerializer.createEncryptedOutputStream(new KdbxCreds(password.getBytes("UTF-8")),
                header, new FileOutputStream(file))) {
            // Mail's password is the first protected value in the document, so encrypting it first
            // keeps it in step with the reader, which decodes protected values in document order;
            // web's empty password adds no bytes.
            String hidden = Helpers.encodeBase64Content(header.getStreamEncryptor().encrypt(secret.getBytes("UTF-8")));
            out.write(("<KeePassFile><Meta/><Root><Group><Name>t</Name>" + TIMES + entry("mail", hidden)
                    + "<Group><Name>Internet</Name>" + TIMES + entry("web", "") + "</Group></Group></Root></KeePassFile>")
                    .getBytes("UTF-8"));
        }
        return file;
    }

    private DbInfo read(String name, String password, File key) throws Exception {
        return read(name, password, key, true);
    }

    private DbInfo read(String name, String password, File key, boolean encrypted) throws Exception {
        // Database.open takes no key-file argument, so the key file reaches it as the active key
        // entry; a null key clears any earlier one.
        KeyStore.setActive(key == null ? null : new KeyEntry(key.getPath()));
        String path = new File(dir, name).getPath();
        return new Database().open(path, password, path, encrypted);
    }

    /**
     * Any OperationException counts as a refusal; the helper fails only when the open succeeds.
     */
    private void assertOpenRefused(String name, String password, File key) throws Exception {
        try {
            read(name, password, key);
            fail();
        } catch (OperationException expected) {
        }
    }

    private static ArchiveNode topGroup(DbInfo info) {
        // The "Root" element is a DbRootNode, whose getRoot is the database's top group.
        return ((DbRootNode) info.get("Root")).getRoot();
    }

    private static List<String> names(ArchiveNode group) {
        List<String> names = new ArrayList<String>();
        for (ArchiveNode child : group.children)
            names.add(child.getString("Name"));
        return names;
    }

    private FolderGridFragment pane() {
        // Pane fragments are tagged "pane" plus the index of the pane, so this finds the active
        // one.
        return (FolderGridFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("pane" + app.getFileManager().getActivePane());
    }

    private DbLoadable page() {
        return (DbLoadable) app.getFileManager().getCurrentPage();
    }

    private static List<String> titles(ItemProvider page) {
        List<String> titles = new ArrayList<String>();
        for (ListItem item : page.getItemArray())
            titles.add(item.getName());
        return titles;
    }

    private void showFolder() {
        // Reloads the test folder into the active pane; settle then waits for the listing task's
        // result.
        app.getFileManager().loadFolder(dir.getPath(), app.getFileManager().getActivePane(), false);
        settle();
    }

    private void tapKeyFile(String name) {
        // The tap goes by the current page's listing, so the folder must be showing when this is
        // called.
        pane().onItemOpened(titles(app.getFileManager().getCurrentPage()).indexOf(name));
    }

    /** Taps the database file in the folder and answers the password dialog. */
    private void openFromFolder(String name, String password) {
        // Reloading first makes sure the grid lists the folder, even when a database page was
        // showing.
        showFolder();
        pane().onItemOpened(titles(app.getFileManager().getCurrentPage()).indexOf(name));
        // The password dialog appears only after the tap's queued work runs, so settle must come
        // before answer.
        settle();
        answer(password);
    }

    private void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private NewPasswordDatabaseFragment newDatabaseDialog() {
        activity.onNew();
        // Item 1 of the type list is the new password database, which shows the fragment tagged
        // "database".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        return (NewPasswordDatabaseFragment) activity.getSupportFragmentManager().findFragmentByTag("database");
    }

    /** Fills the dialog (name null: edit mode), picks the key file at keyIndex (-1 none) and taps OK. */
    private void fill(NewPasswordDatabaseFragment dialog, String name, String password, int keyIndex) {
        android.app.Dialog view = dialog.getDialog();
        if (name != null)
            ((EditText) view.findViewById(R.id.axp_new_file_edit)).setText(name);
        ((EditText) view.findViewById(R.id.axp_password_entry_edit)).setText(password);
        if (keyIndex >= 0) {
            GridView grid = (GridView) view.findViewById(R.id.axp_keyfile_selection_listview);
            // A click toggles the selection, so it is made only when the key is not already
            // selected; either way the key ends up selected.
            if (!((net.renvivel.androxplorerpro.ui.KeyfileItem) grid.getAdapter().getItem(keyIndex)).selected)
                grid.performItemClick(null, keyIndex, keyIndex);
        }
        // The OK text view in the dialog's bar accepts the form; settle then delivers the create
        // or change task.
        view.findViewById(R.id.actionbar_compat_ok_text).performClick();
        settle();
    }
}
