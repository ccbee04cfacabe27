package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;

/**
 * Copies the items added to it into the folder it is pasted in, each side on the disk or on a
 * server; a cut moves them. An item whose name is taken in that folder, or a folder pasted into
 * itself, is reported and skipped.
 */
public class MoveTask extends MoveProgress {

	private boolean cut = false;

	public MoveTask(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	public void setCut(boolean cut) {
		this.cut = cut;
	}

	@Override
	public String getProgressTypeString() {
		return app.getString(cut ? R.string.action_bar_cut : R.string.action_bar_copy);
	}

	private int getIconResId() {
		return cut ? R.drawable.ic_action_cut : R.drawable.ic_action_copy;
	}

	@Override
	protected void doInBackground() {
		for (ListItem item : items) {
			if (cancelled)
				return;
			FileEntry src = new FileEntry(item.getPath());
			FileEntry dst = new FileEntry(destination, src.getName());
			// The slash keeps /a/bc from counting as inside /a/b. Pasting /a/b into /a/b/c gives
			// /a/b/c/b, which starts with /a/b/ and is skipped.
			if (dst.exists() || dst.getPath().startsWith(src.getPath().replaceFirst("/?$", "/"))) {
				addReport(getIconResId(), src.getPath(), app.getString(R.string.exception_io));
				continue;
			}
			// A cut tries a rename first and falls back to copy and delete when it fails.
			if (cut && src.renameTo(dst))
				continue;
			// The source of a cut is deleted only when the whole copy succeeded; after a partial
			// copy it stays.
			if (copy(src, dst, getIconResId()) && cut)
				deleteFile(src, getIconResId());
		}
	}
}
