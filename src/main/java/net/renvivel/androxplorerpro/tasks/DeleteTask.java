/*
 * Deletes selected entries from the root node of an archive database, removes their list items and
 * saves the database. Callers queue items with addSelected before the task runs, and
 * deleteSelected walks that queue in the background. A failed save is shown as a toast, but
 * deleteSelected still returns true. As a result, onResult always clears the selection and reloads
 * the provider's path whenever a home activity is present.
 */
package net.renvivel.androxplorerpro.tasks;

import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.db.exceptions.DatabaseException;
import net.renvivel.androxplorerpro.filelist.ArchiveEntryItem;
import net.renvivel.androxplorerpro.filelist.DbLoadable;

public class DeleteTask extends AppTask {
    private DbLoadable provider;
    private ArchiveNode rootNode;
    private Database database;
    /**
     * Queued by addSelected; each element must be an ArchiveEntryItem, or the cast in
     * deleteSelected throws.
     */
    public List<ListItem> mSelected;

    public DeleteTask(AndroXplorerApp app, ItemProvider handler) {
        super(app);
        this.provider = (DbLoadable) handler;
        this.rootNode = this.provider.getRootNode();
        this.database = this.provider.getDatabase();
        this.mSelected = new ArrayList<>();
    }

    /**
     * Removes only the first direct child of the root that equals delentry; deeper descendants are
     * not searched. It returns false when the root is null or nothing matches, and the caller then
     * keeps that list item.
     */
    private boolean removeItem(ArchiveNode delentry) {
        if (this.rootNode != null) {
            for (int i = 0; i < this.rootNode.children.size(); i++) {
                if (this.rootNode.children.get(i).equals(delentry)) {
                    this.rootNode.children.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public void addSelected(ListItem selected) {
        this.mSelected.add(selected);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        onProgress((Void[]) values);
    }

    public void onProgress(Void... values) {
    }

    public Boolean deleteSelected(Void... voids) {
        for (ListItem lItem : this.mSelected) {
            // A list item is dropped from the provider only when its entry was found and removed
            // from the root's children.
            if (removeItem(((ArchiveEntryItem) lItem).getEntry())) {
                this.provider.removeItem(lItem);
            }
        }
        try {
            // Saved once after the whole loop, even when no entry matched.
            this.database.save();
        } catch (IOException e) {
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
        // True whatever the save outcome, so the UI refresh in onResult still runs after a save
        // error.
        return Boolean.valueOf(true);
    }

    @Override
    public void onPreExecute() {
    }

    public void onResult(Boolean result) {
        if (result.booleanValue()) {
            AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app.getCurrentActivity();
            if (homeActivity != null) {
                // The selection is cleared before the reload, because the deleted items no longer
                // appear in the listing.
                homeActivity.clearSelection();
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

    @Override
    public Object doInBackground(Object... params) {
        return deleteSelected((Void[]) params);
    }
}
