package net.renvivel.androxplorerpro.progress;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * The operations of the app, from their creation (pending) until they finish, cancel or are
 * dropped; one that ended with reports stays until it is cancelled.
 */
public class ProgressRegistry {

	/**
	 * One list for the whole app; each method that touches it holds the class lock.
	 */
	private static final List<ProgressTask> items = new ArrayList<ProgressTask>();

	public static synchronized void add(ProgressTask item) {
		items.add(item);
	}

	public static synchronized void remove(ProgressItem item) {
		items.remove(item);
	}

	/** The operation with this id, or null when it is gone. */
	public static synchronized ProgressItem find(long id) {
		for (ProgressTask item : items) {
			if (item.getItem() == id)
				return item;
		}
		return null;
	}

	/** A running operation that reads or writes this path, or null. */
	public static synchronized ProgressItem find(String path) {
		for (ProgressTask item : items) {
			// Pending and ended operations are left out; only a running one counts.
			if (!item.isPending() && !item.isEnded() && (path.equals(item.getSource()) || path.equals(item.getDestination())))
				return item;
		}
		return null;
	}

	/** The operations, oldest first. */
	public static synchronized List getAll() {
		// A copy, so callers can walk it while tasks add or remove themselves.
		return new ArrayList<ProgressTask>(items);
	}

	/**
	 * Stops the operation with this id; one that was never started, or has ended, is dropped at
	 * once.
	 */
	public static void cancel(long id) {
		// A running operation only gets the flag here; it leaves the registry by itself when its
		// work returns without reports.
		ProgressTask item = (ProgressTask) find(id);
		if (item == null)
			return;
		item.cancel();
		// A pending operation will never run, and an ended one stays only for its reports, so both
		// are dropped now.
		if (item.isPending() || item.isEnded())
			remove(item);
	}
}
