package net.renvivel.androxplorerpro.services;

import net.renvivel.androxplorerbase.collection.LongIdMap;

/**
 * The folder sizes and counts, by path key (PathKey.fromPath).
 */
public class DirectoryCacheRegistry {
	private static final LongIdMap entries = new LongIdMap();

	// the entry of the folder, or null when there is none computed after minTimestamp
	public static DirectoryCacheEntry get(long key, long minTimestamp) {
		synchronized (entries) {
			DirectoryCacheEntry entry = (DirectoryCacheEntry) entries.get(key);
			// An entry computed before minTimestamp counts as missing; -1 accepts any.
			if (entry == null || entry.timestamp < minTimestamp)
				return null;
			return entry;
		}
	}

	public static void put(long key, DirectoryCacheEntry entry) {
		synchronized (entries) {
			entries.put(key, entry);
		}
	}

	// registers a folder (a new one has zero sizes and counts) below parent, which may be null
	public static DirectoryCacheEntry add(long key, long totalSize, long lastModified, int fileCount,
			int directoryCount, long timestamp, DirectoryCacheEntry parent) {
		// itemCount stays 0, since it is not among the arguments.
		DirectoryCacheEntry entry = new DirectoryCacheEntry();
		entry.totalSize = totalSize;
		entry.lastModified = lastModified;
		entry.fileCount = fileCount;
		entry.directoryCount = directoryCount;
		entry.timestamp = timestamp;
		entry.parent = parent;
		// Replaces any entry under the key; entries whose parent was the old one keep pointing to
		// it.
		put(key, entry);
		return entry;
	}

	public static void clear() {
		synchronized (entries) {
			entries.clear();
		}
	}
}
