package net.renvivel.androxplorerpro.progress;

/**
 * Size and path of one archive entry, as read by the indexer.
 */
public class ProgressEntry {
	/**
	 * A plain holder; the indexer fills both fields and nothing here checks them.
	 */
	public long size;
	public String path;
}
