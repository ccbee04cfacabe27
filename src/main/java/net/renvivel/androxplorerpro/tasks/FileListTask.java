/*
 * Lists the folder named by the list-folder setting, keeps only entries whose path ends with
 * Constants.LIST_FILE_EXTENSION, and passes them, sorted, to an ItemListView. doInBackground runs
 * loadFileList, which stores the array in results; onPostExecute hands that array and the success
 * flag to the view, and onCancelled hands it null and false.
 */
package net.renvivel.androxplorerpro.tasks;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.listing.ItemListView;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.filelist.FileItem;

public class FileListTask extends AppTask {

    private ItemListView view;
    private FileItem[] results;
    private String path = "";

    public FileListTask(AndroXplorerApp parentApp, ItemListView view) {
        super(parentApp);
        this.view = view;
        // The folder is read once here, so a later change to the setting does not affect this
        // task.
        this.path = app.getSettings().getListFolder();
    }

    public Boolean loadFileList(Void... params) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory; results then keeps its
        // previous value, possibly null, and the view receives that with false.
        if (files == null) {
            return false;
        }
        Vector<FileItem> items = new Vector<>();
        for (File entry : files) {
            if (isCancelled()) {
                return false;
            }
            String entryPath = entry.getPath();
            if (entryPath.endsWith(Constants.LIST_FILE_EXTENSION)) {
                int defaultIconId = ResourceIds.getIcon(ItemType.AXTI_DEFAULT, app.getSettings().getIconTheme());
                FileItem item = new FileItem(entry, defaultIconId);
                // Every kept item gets the theme's default icon but is still flagged as having a
                // custom icon.
                item.setCustomIcon(true);
                items.add(item);
            }
        }
        FileItem[] resultArray = new FileItem[items.size()];
        items.toArray(resultArray);
        // Uses the fixed key 1 and a descending flag of false, whatever the pane's sort settings
        // are.
        Arrays.sort(resultArray, new ItemComparator(1, false));
        this.results = resultArray;
        return true;
    }

    @Override
    public void onPreExecute() {
    }

    public void reportProgress(Integer... params) {
    }

    public void showFileList(Boolean result) {
        view.showItems(this.results, result);
    }

    @Override
    public void onPostExecute(Object result) {
        showFileList((Boolean) result);
    }

    @Override
    public void onCancelled() {
        view.showItems(null, false);
    }

    @Override
    public void onProgressUpdate(Object... params) {
        reportProgress((Integer[]) params);
    }

    @Override
    public Object doInBackground(Object... params) {
        return loadFileList((Void[]) params);
    }
}
