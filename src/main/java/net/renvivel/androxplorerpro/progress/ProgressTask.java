package net.renvivel.androxplorerpro.progress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.listing.ListingListenerProvider;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archives.io.StreamUtils;
import net.renvivel.androxplorerpro.files.FileEntry;

/**
 * An operation on a list of items that runs on its own thread. It is in the registry from its
 * creation: pending until started, then running until it finishes or is cancelled; one that ends
 * with reports stays there, ended, until it is cancelled. When it ends, the folders it read and
 * wrote are reported changed to the current activity.
 */
public abstract class ProgressTask extends ProgressItem implements Runnable {

	protected AndroXplorerApp app;
	protected ItemProvider provider;
	protected List<ListItem> items = new ArrayList<ListItem>();
	protected String[] params;
	/**
	 * Volatile because they are written on one thread and read on another without a lock.
	 */
	protected volatile boolean cancelled = false;
	protected volatile boolean ended = false;

	public ProgressTask(AndroXplorerApp app, ItemProvider provider) {
		this.app = app;
		this.provider = provider;
		if (provider != null)
			source = provider.getPath();
		// Registered at creation, so the operation is listed as pending until start; destroy or a
		// cancel removes one that never runs.
		ProgressRegistry.add(this);
	}

	public void addFolderItem(ListItem item) {
		items.add(item);
	}

	/** Drops the operation without running it. */
	public void destroy() {
		ProgressRegistry.remove(this);
	}

	public String getDestination() {
		return destination;
	}

	public void execute(String... params) {
		this.params = params;
		start();
	}

	@Override
	public void start() {
		// Cleared before the thread starts, so the registry treats the operation as running at
		// once.
		pending = false;
		new Thread(this).start();
	}

	public void cancel() {
		cancelled = true;
	}

	/** True once the operation has run. */
	public boolean isEnded() {
		return ended;
	}

	public void run() {
		try {
			doInBackground();
		} finally {
			// Marked ended even when doInBackground throws; with reports it stays in the registry
			// to be seen.
			ended = true;
			if (reports.isEmpty())
				ProgressRegistry.remove(this);
		}
		// Listeners are told on the main thread; when doInBackground throws, run leaves before
		// this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				onPostExecute();
			}
		});
	}

	/** The work, on the operation's thread; failures are added as reports. */
	protected abstract void doInBackground();

	/** Reports the source and destination folders as changed. */
	protected void onPostExecute() {
		// Only an activity that provides a listing listener is told.
		Activity activity = app.getCurrentActivity();
		if (!(activity instanceof ListingListenerProvider))
			return;
		ListingListener listener = ((ListingListenerProvider) activity).getListingListener();
		if (listener == null)
			return;
		if (source != null)
			listener.onPathChanged(source);
		// The same folder is not reported twice.
		if (destination != null && !destination.equals(source))
			listener.onPathChanged(destination);
	}

	/**
	 * Deletes the file, or the folder with its contents (a link is deleted, not followed), on the
	 * disk or on a server. Each file that stays is reported with the icon.
	 */
	protected boolean deleteFile(FileEntry file, int iconResId) {
		// Children go first, as a folder deletes only when empty; a link is deleted itself, not
		// walked.
		FileEntry[] children = file.isLink() ? null : file.listFiles();
		if (children != null) {
			for (FileEntry child : children) {
				// A cancel stops between children and leaves the folder with what remains.
				if (cancelled)
					return false;
				// A child that stays is reported in its own call; the folder then fails to delete
				// and is reported too.
				deleteFile(child, iconResId);
			}
		}
		if (file.delete())
			return true;
		addReport(iconResId, file.getPath(), app.getString(R.string.exception_io));
		return false;
	}

	/**
	 * Copies the file, or the folder with its contents, from the disk or a server to the disk or
	 * a server. Each file that fails is reported with the icon.
	 */
	protected boolean copy(FileEntry src, FileEntry dst, int iconResId) {
		if (cancelled)
			return false;
		try {
			// A link is not walked; it goes through the stream copy below.
			if (src.isDirectory() && !src.isLink()) {
				FileEntry[] children = src.listFiles();
				// An unreadable source folder, or a destination folder that exists or cannot be
				// made, fails the whole folder.
				if (children == null || !dst.mkdir())
					throw new IOException();
				boolean ok = true;
				for (FileEntry child : children)
					ok = copy(child, new FileEntry(dst.getPath(), child.getName()), iconResId) && ok;
				return ok;
			}
			InputStream in = src.getInputStream();
			OutputStream out = null;
			try {
				out = dst.getOutputStream();
				// Copied in chunks of 65536 bytes.
				byte[] buffer = new byte[65536];
				int count;
				// read returns -1 at the end of the stream.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
				// Closed inside the try so an error on close counts as a failed copy.
				out.close();
			} finally {
				StreamUtils.closeQuietly(in);
				StreamUtils.closeQuietly(out);
			}
			// The copy keeps the source's modification time; it is set after close so the last
			// write does not change it.
			dst.setLastModified(src.lastModified());
			return true;
		} catch (IOException e) {
			// Only this file is reported; a parent folder's loop goes on with the next child.
			addReport(iconResId, src.getPath(), app.getString(R.string.exception_io));
			return false;
		}
	}

	protected void addReport(int iconResId, String title, String message) {
		// reports has its own lock, as the task thread adds to it while other threads may read it.
		synchronized (reports) {
			reports.add(new ReportItem(iconResId, title, message, Clock.currentTime()));
		}
	}
}
