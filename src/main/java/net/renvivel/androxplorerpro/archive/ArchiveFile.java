package net.renvivel.androxplorerpro.archive;

import java.util.Date;
import java.util.UUID;

import org.linguafranca.pwdb.kdbx.Helpers;

/**
 * A group of the database (KeePass "Group"): a UUID, a Name, an icon, its Times, then its entries
 * and groups.
 */
public class ArchiveFile extends FileStore {
	/** Read from an encrypted (KDBX) file. */
	boolean encrypted;

	/**
	 * Used by the parser for each Group tag read. The group starts empty, and Database.newNode
	 * sets encrypted.
	 */
	ArchiveFile() {
		super("Group");
	}

	/** A new empty group; icon is a KeePass icon id (48 folder, 49 open folder). */
	public ArchiveFile(String groupName, int icon) {
		super("Group");
		// A fresh random UUID, in the base64 form that KDBX stores.
		setProperty("UUID", Helpers.base64FromUuid(UUID.randomUUID()));
		setProperty("Name", groupName);
		setProperty("IconID", Integer.toString(icon));
		ArchiveMetadata times = (ArchiveMetadata) add(new ArchiveMetadata());
		Date now = new Date();
		times.setDate("CreationTime", now);
		times.setDate("LastModificationTime", now);
		times.setDate("LastAccessTime", now);
		// ExpiryTime is set, but Expires is False, so the group does not expire.
		times.setDate("ExpiryTime", now);
		times.setProperty("Expires", "False");
		times.setProperty("UsageCount", "0");
		times.setDate("LocationChanged", now);
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
