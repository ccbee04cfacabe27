/*
 * Deletes each added saved server by its address through the content resolver, and reports an I/O
 * error for any address that removed no row.
 */
package net.renvivel.androxplorerpro.progress;

import android.net.Uri;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.provider.ServerProvider;

/**
 * Removes the saved servers added to it from the server provider.
 */
public class DeleteServersTask extends DeleteProgress {

	public DeleteServersTask(AndroXplorerApp app, StoragePage page) {
		super(app, page);
	}

	@Override
	protected void doInBackground() {
		for (ListItem item : items) {
			if (cancelled)
				return;
			// Every item must be a ServerEntry, or this cast throws.
			String address = ((ServerEntry) item).getAddress();
			// CONTENT_URI plus the address matches ServerProvider's single-server pattern, which
			// deletes the row whose server__id equals that last segment.
			int count = app.getContentResolver().delete(Uri.withAppendedPath(ServerProvider.CONTENT_URI, address),
					null, null);
			if (count == 0)
				addReport(R.drawable.ic_action_delete, address, app.getString(R.string.exception_io));
		}
	}
}
