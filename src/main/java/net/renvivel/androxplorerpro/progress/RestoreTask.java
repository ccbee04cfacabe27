package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.DirectoryItem;
import net.renvivel.androxplorerpro.files.FileEntry;

/**
 * Moves the recycle-bin entries added to it back to where they were deleted from, then removes
 * their bin folders; to another volume the content is copied, and stays in the bin if that fails.
 * An entry whose original path is taken is skipped.
 */
public class RestoreTask extends ProgressTask {

	public RestoreTask(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	@Override
	public String getProgressTypeString() {
		return app.getString(R.string.action_bar_restore);
	}

	@Override
	protected void doInBackground() {
		for (ListItem item : items) {
			if (cancelled)
				return;
			// The deleted file inside its bin folder, and the path it was deleted from.
			FileEntry content = new FileEntry(((DirectoryItem) item).getContentPath());
			FileEntry target = new FileEntry(((DirectoryItem) item).getOriginalPath());
			// A taken original path leaves the entry in the bin. The copy runs only when the
			// rename fails, and the bin folder is deleted only when one of them worked.
			if (!target.exists() && (content.renameTo(target) || copy(content, target, R.drawable.ic_action_restore)))
				deleteFile(new FileEntry(item.getPath()), R.drawable.ic_action_restore);
		}
	}
}
