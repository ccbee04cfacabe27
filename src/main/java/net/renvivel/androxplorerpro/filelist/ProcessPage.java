package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.services.AppRegistry;
import net.renvivel.androxplorerpro.tasks.AppsLoadTask;

/**
 * The installed apps, one AppItem per launcher activity. A tap reloads the list first when the
 * installed apps have changed since it was loaded.
 */
public class ProcessPage extends AbstractFileList implements RefreshableFileList {

	private AppsLoadTask loadTask;

	public ProcessPage() {
		super(Constants.APPS_PATH);
	}

	@Override
	public boolean startTask(AppContext ctx, boolean skipCheck) {
		// A running load is cancelled first, so only the latest fills the page.
		cancelTask(ctx);
		loadTask = new AppsLoadTask((AndroXplorerApp) ctx, this);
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

	@Override
	public void refresh(AppContext ctx) {
		// Reloads only when the installed apps changed after this list's timestamp; otherwise the
		// list is kept.
		if (getTimestamp() < AppRegistry.getLastUpdate())
			startTask(ctx, false);
	}
}
