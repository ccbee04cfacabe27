package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archives.io.StreamUtils;

/**
 * Copies the items added to it into the folder it is pasted in; a cut moves them. An item whose
 * name is taken in that folder, or a folder pasted into itself, is reported and skipped.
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
			File src = new File(item.getPath());
			File dst = new File(destination, src.getName());
			if (dst.exists() || dst.getPath().startsWith(src.getPath() + File.separator)) {
				addReport(getIconResId(), src.getPath(), app.getString(R.string.exception_io));
				continue;
			}
			if (cut && src.renameTo(dst))
				continue;
			if (copy(src, dst) && cut)
				deleteFile(src, getIconResId());
		}
	}

	private boolean copy(File src, File dst) {
		if (cancelled)
			return false;
		try {
			if (src.isDirectory() && !Files.isSymbolicLink(src.toPath())) {
				if (!dst.mkdir())
					throw new IOException();
				boolean ok = true;
				for (File child : src.listFiles())
					ok = copy(child, new File(dst, child.getName())) && ok;
				return ok;
			}
			InputStream in = new FileInputStream(src);
			OutputStream out = null;
			try {
				out = new FileOutputStream(dst);
				byte[] buffer = new byte[65536];
				int count;
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
				out.close();
			} finally {
				StreamUtils.closeQuietly(in);
				StreamUtils.closeQuietly(out);
			}
			dst.setLastModified(src.lastModified());
			return true;
		} catch (IOException e) {
			addReport(getIconResId(), src.getPath(), app.getString(R.string.exception_io));
			return false;
		}
	}
}
