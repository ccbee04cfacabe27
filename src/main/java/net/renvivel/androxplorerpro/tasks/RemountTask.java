/*
 * Switches the mount mode of the pane's current path through the root shell. A pane that reports
 * read-only is remounted "rw", and any other pane is remounted "ro". On success, finishRemount
 * refreshes the active pane and the used and free space display. On failure it leaves the UI as it
 * is.
 */
package net.renvivel.androxplorerpro.tasks;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.shell.RootShell;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;

public class RemountTask extends AppTask {

	private ItemProvider mPane;

	public RemountTask(AndroXplorerApp app, ItemProvider pane) {
		super(app);
		mPane = pane;
	}

	@Override
	public void onCancelled() {
	}

	public Boolean remount(Void... params) {

		// The read-only state is read when remount runs, not at construction; for example, true
		// here leads to a request for "rw".
		boolean readOnly = mPane.isReadOnly();
		// toggle the mount mode
		String mountMode = "ro";
		if (readOnly)
			mountMode = "rw";
		// The result of RootShell.remount is passed straight through.
		if (RootShell.remount(mPane.getPath(), mountMode)) {
			return true;
		}
		return false;
	}

	@Override
	public Object doInBackground(Object... params) {
		return remount((Void[]) params);
	}

	@Override
	public void onPostExecute(Object result) {
		finishRemount((Boolean) result);
	}

	public void finishRemount(Boolean result) {
		if (result) {
			AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app.getCurrentActivity();
			if (act != null) {
				act.refreshPane(app.getFileManager().getActivePane());
				// Update the used and free space text view
				act.updateSpaceInfo();
			}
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
