/*
 * Adds a new empty file entry to the root node of an archive database and saves the database. The
 * constructor reads the provider's root node and database once. createItem runs in the background:
 * it picks a free name, adds an ArchiveFile to the root FileStore, inserts a sorted list item and
 * saves. A save failure is shown as a short toast and yields false. On success, onResult asks the
 * listing listener to reload the provider's path.
 */
package net.renvivel.androxplorerpro.tasks;

import android.widget.Toast;

import java.io.IOException;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archive.ArchiveFile;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.archive.FileStore;
import net.renvivel.androxplorerpro.db.exceptions.DatabaseException;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.filelist.ArchiveEntryItem;
import net.renvivel.androxplorerpro.filelist.DbLoadable;

public class CreateItemTask extends AppTask {
    /**
     * The handler seen as a DbLoadable, the source of the root node, the database and the sorted
     * insert.
     */
    private DbLoadable provider;
    private ArchiveNode rootNode;
    private Database database;

    public CreateItemTask(AndroXplorerApp app, ItemProvider handler) {
        super(app);
        // The handler must be a DbLoadable; any other provider makes this cast throw
        // ClassCastException.
        this.provider = (DbLoadable) handler;
        this.rootNode = this.provider.getRootNode();
        this.database = this.provider.getDatabase();
    }

    /**
     * Appends an increasing counter to the unchanged base name until the root store no longer
     * contains the result. For example, if "a" and "a1" exist it tries "a1", then "a2", and
     * returns "a2" rather than "a12". It casts rootNode to FileStore, so callers check that first.
     */
    private String uniqueName(String newName) {
        int idx = 0;
        String actualName = newName;
        while (true) {
            if (((FileStore) this.rootNode).contains(newName)) {
                idx++;
                newName = actualName + Integer.toString(idx);
            } else {
                return newName;
            }
        }
    }

    public Boolean createItem(String... params) {
        String mFileName = params[0];
        // With no root node there is nothing to add to, so the task reports false and onResult
        // does nothing.
        if (this.rootNode == null) {
            return Boolean.valueOf(false);
        }
        // A root node that is not a FileStore skips to the final false.
        if (this.rootNode instanceof FileStore) {
            mFileName = uniqueName(mFileName);
            FileStore destStore = (FileStore) this.rootNode;
            ArchiveFile destFile = new ArchiveFile(mFileName, 48);
            destStore.add(destFile);
            int fileIcon = IconResolver.forEntry(false, this.app);
            ArchiveEntryItem baseItem = new ArchiveEntryItem(destFile, fileIcon);
            // Inserts the item at its sorted position for the active pane.
            this.provider.addSorted(baseItem, this.app, this.app.getFileManager().getActivePane());
            try {
                // The database is saved after each single creation; true is returned only when the
                // save succeeds.
                this.database.save();
                return Boolean.valueOf(true);
            } catch (IOException e) {
                // The message is the localized prefix, followed by " : " and the exception text
                // when the exception has one.
                String errorMessage = this.app.getString(R.string.exception_io);
                if (e.getMessage() != null) {
                    errorMessage = errorMessage + " : " + e.getMessage();
                }
                Notifier.from(this.app.getCurrentActivity()).show(errorMessage, Toast.LENGTH_SHORT);
            } catch (DatabaseException e) {
                String errorMessage = this.app.getString(R.string.exception_AXPW_DB);
                if (e.getMessage() != null) {
                    errorMessage = errorMessage + " : " + e.getMessage();
                }
                Notifier.from(this.app.getCurrentActivity()).show(errorMessage, Toast.LENGTH_SHORT);
            }
        }
        return Boolean.valueOf(false);
    }

    @Override
    public Object doInBackground(Object... params) {
        return createItem((String[]) params);
    }

    @Override
    public void onPreExecute() {
    }

    public void onProgress(Void... values) {
    }

    @Override
    public void onProgressUpdate(Object... values) {
        onProgress((Void[]) values);
    }

    /**
     * On success, asks the home activity's listing listener to reload the provider's path; false
     * or a missing activity skips this.
     */
    public void onResult(Boolean result) {
        if (result.booleanValue()) {
            AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app.getCurrentActivity();
            if (homeActivity != null) {
                ListingListener listingListener = homeActivity.getListingListener();
                if (listingListener != null) {
                    listingListener.onPathChanged(this.provider.getPath());
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object result) {
        onResult((Boolean) result);
    }

    @Override
    public void onCancelled() {
    }
}
