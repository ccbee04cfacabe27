package net.renvivel.androxplorerpro.archives;

/**
 * Follows the reading of an archive entry by entry.
 */
public interface ArchiveProgressListener {

	/** Called once before the first entry: the number of entries and the total size. */
	void onStart(int count, long totalSize);

	/** True when the reading has to stop. */
	boolean isCancelled();

	/** Called for each entry; false stops the reading. */
	boolean onEntry(int index, long size, String path);
}
