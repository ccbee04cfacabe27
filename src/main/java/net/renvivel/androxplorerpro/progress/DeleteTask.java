package net.renvivel.androxplorerpro.progress;

import java.io.File;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;

/**
 * Deletes the files and folders added to it.
 */
public class DeleteTask extends DeleteProgress {

	public DeleteTask(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	@Override
	protected void doInBackground() {
		for (ListItem item : items) {
			if (cancelled)
				return;
			deleteFile(new File(item.getPath()), R.drawable.ic_action_delete);
		}
	}
}
