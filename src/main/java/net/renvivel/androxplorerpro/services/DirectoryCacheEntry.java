package net.renvivel.androxplorerpro.services;

/**
 * Size and counts of one folder, kept by DirectoryCacheRegistry. totalSize, fileCount and
 * directoryCount take in the whole tree below the folder; itemCount is its direct children.
 */
public class DirectoryCacheEntry {
	public int itemCount;
	public int fileCount;
	public int directoryCount;
	public long totalSize;
	// newest modification time in the folder
	public long lastModified;
	// when the entry was computed
	public long timestamp;
	// the entry of the folder above, or null
	public DirectoryCacheEntry parent;

	/**
	 * Adds sub folders and bytes that appeared below this folder to every folder above it, whose
	 * totals take them in too.
	 */
	public void update(int directories, long bytes) {
		// Starts at parent, so this entry's own counts are not changed; fileCount and itemCount
		// never change here.
		for (DirectoryCacheEntry e = parent; e != null; e = e.parent) {
			e.directoryCount += directories;
			e.totalSize += bytes;
		}
	}
}
