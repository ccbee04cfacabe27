package net.renvivel.androxplorerpro.archive;

import java.util.Date;

import org.linguafranca.pwdb.kdbx.Helpers;

/**
 * The Times element of a group or entry.
 */
public class ArchiveMetadata extends ArchiveNode {

	/**
	 * Database.newNode creates one for every Times tag it reads.
	 */
	public ArchiveMetadata() {
		super("Times");
	}

	/** Sets a time, e.g. "LastAccessTime", in the KDBX 3.1 form (UTC, yyyy-MM-ddTHH:mm:ssZ). */
	public void setDate(String key, Date date) {
		setProperty(key, Helpers.fromDateV3(date));
	}
}
