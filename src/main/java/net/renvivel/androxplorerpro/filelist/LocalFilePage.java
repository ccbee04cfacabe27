package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.tasks.CreateFolderTask;
import net.renvivel.androxplorerpro.tasks.LoadSuFolderTask;

/**
 * A folder of the root file system, listed and changed through the root shell.
 */
public class LocalFilePage extends FolderOperations {

	private LoadSuFolderTask loadTask;

	public LocalFilePage(String folderPath) {
		super(folderPath);
	}

	@Override
	public boolean startTask(AppContext ctx, boolean skipCheck) {
		// A running load is cancelled first, so only the latest fills the page.
		cancelTask(ctx);
		loadTask = new LoadSuFolderTask((AndroXplorerApp) ctx, false, this);
		loadTask.start();
		return true;
	}

	/** Creates the folder through the root shell. */
	@Override
	public void createFolder(String singleName, AppContext ctx) {
		// The folder is made by a task, after this returns.
		new CreateFolderTask((AndroXplorerApp) ctx, this).execute(new String[] { singleName });
	}

	@Override
	public void cancelTask(AppContext ctx) {
		if (loadTask != null) {
			loadTask.cancel(true);
			// Nulled so a second cancel does nothing.
			loadTask = null;
		}
	}
}
