/*
 * Zips each added item beside itself with no password, e.g. /sdcard/Pics becomes /sdcard/Pics.zip.
 */
package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.util.Collections;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * Compresses each item added to it into its own zip beside it.
 */
public class CompressFoldersTask extends ProgressCompress {

	public CompressFoldersTask(AndroXplorerApp app) {
		super(app, null);
	}

	@Override
	protected void doInBackground() {
		for (ListItem item : items) {
			if (cancelled)
				return;
			File file = new File(item.getPath());
			// Reassigned for each item, so the changed-folder report after the run names only the
			// last item's folder.
			destination = file.getParent();
			createArchive(new File(file.getPath() + ".zip"), Collections.singletonList(file), null);
		}
	}
}
