/*
 * Opens the file manager's current path and reports the outcome to the user. doInBackground hands
 * its work to openPath, which returns the file manager's boolean result. On failure it shows any
 * error message the file manager filled in as a short toast. onPostExecute passes that result to
 * finishRefresh, which starts a directory cache update from the root only on success, and then
 * re-enables the menu and relabels the pane button in both cases.
 */
package net.renvivel.androxplorerpro.tasks;

import android.widget.Toast;

import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.services.AXDirectoryCacheService;

public class OpenPathTask extends AppTask {

	public OpenPathTask(AndroXplorerApp app) {
		super(app);
	}

	@Override
	public void onCancelled() {
	}

	public Boolean openPath(Void... params) {
		// The one-element array is an out-parameter, so the file manager can hand back an error
		// message along with its boolean result.
		String err[] = new String[1];
		if (app.getFileManager().openPath(err)) {
			return true;
		} else {
			Notifier toast = Notifier.from(app.getCurrentActivity());
			if (toast != null) {
				// A null or empty message shows no toast, so that failure stays silent and the
				// method still returns false.
				if ( (err[0] !=  null) && (err[0].length() > 0) ) {
					toast.show(err[0], Toast.LENGTH_SHORT);
				}
			}
		}
		return false;	
	}
	
	@Override
	public Object doInBackground(Object... params) {
		return openPath((Void[]) params);
	}

	@Override
	public void onPostExecute(Object result) {
		finishRefresh((Boolean) result);
	}

	public void finishRefresh(Boolean result) {
		// refresh the directory cache from the root on success
		if (result) {
			// The cache walk starts at ROOT_PATH and uses subfolder mode.
			AXDirectoryCacheService.requestUpdate(app.getCurrentActivity(), true, DateFormatter.ROOT_PATH, "", AXDirectoryCacheService.MODE_SUBFOLDERS);
		}
		// This runs whether or not the open succeeded, so the menu is never left disabled after a
		// failure.
		AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app.getCurrentActivity();
		if (act != null) {
			// Enable the options menu
			act.setMenuEnabled(true);
			// Make sure that the paneButton has the proper text
			act.updatePaneButton(app.getFileManager().getActivePaneName(), 0, true);
		}
	}
	
	@Override
	public void onPreExecute() {
	}

	public void updateProgress(Void... values) {
	}

	@Override
	public void onProgressUpdate(Object... values) {
		updateProgress((Void[]) values);
	}

}
