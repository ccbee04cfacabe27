package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.progress.DeleteTask;
import net.renvivel.androxplorerpro.tasks.FolderScanTask;

/**
 * The recycle bin: one DirectoryItem per deleted file. A tap selects an item and shows its
 * actions (restore, delete).
 */
public class TrashPage extends AbstractFileList implements ActionFileList {

	/**
	 * The scan in progress, null when none; kept so that a reload or a cancel can stop it.
	 */
	private FolderScanTask loadTask;

	public TrashPage() {
		super(Constants.RECYCLE_PATH);
	}

	@Override
	public boolean startTask(AppContext ctx, boolean skipCheck) {
		// A scan still running is stopped before the new one starts, so only the newest one fills
		// the page.
		cancelTask(ctx);
		loadTask = new FolderScanTask((AndroXplorerApp) ctx, this);
		loadTask.start();
		return true;
	}

	@Override
	public void cancelTask(AppContext ctx) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/** Deletes the bin folders of the checked items for good. */
	@Override
	public int startDelete(AppContext ctx, boolean skipCheck) {
		ListItem[] checked = getCheckedItems();
		// With nothing checked, no task is made and the count is 0.
		if (checked == null)
			return 0;
		DeleteTask task = new DeleteTask((AndroXplorerApp) ctx, this);
		for (ListItem item : checked)
			task.addFolderItem(item);
		task.execute();
		// This counts the items handed to the task, not the items it manages to delete.
		return checked.length;
	}
}
