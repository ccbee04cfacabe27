/*
 * Deletes the shortcut rows whose path equals each added item's path and reports an I/O error
 * where no row went; a cancel leaves the remaining items untouched.
 */
package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.provider.ShortcutProviderContract;

/**
 * Removes the shortcuts added to it from the shortcut provider; the files stay.
 */
public class DeleteShortcutsTask extends DeleteProgress {

	public DeleteShortcutsTask(AndroXplorerApp app, ShortcutsPage page) {
		super(app, page);
	}

	@Override
	protected void doInBackground() {
		for (ListItem item : items) {
			if (cancelled)
				return;
			// The path is bound as a selection argument, so characters in it are not read as SQL.
			int count = app.getContentResolver().delete(ShortcutProviderContract.CONTENT_URI,
					ShortcutProviderContract.SHORTCUT_PATH + " = ?", new String[] { item.getPath() });
			if (count == 0)
				addReport(R.drawable.ic_action_delete, item.getPath(), app.getString(R.string.exception_io));
		}
	}
}
