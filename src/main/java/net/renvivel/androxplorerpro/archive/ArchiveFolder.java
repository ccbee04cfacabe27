package net.renvivel.androxplorerpro.archive;

/**
 * A password entry of the database (KeePass "Entry"): its fields are String elements, each a Key
 * (Title, UserName, Password, URL, Notes...) and a Value.
 */
public class ArchiveFolder extends ArchiveNode {

	ArchiveFolder() {
		super("Entry");
	}

	/** The String field with this key, or null. */
	public ArchiveNode getField(String key) {
		// Only the first String with this Key is found, so later duplicates are never read or
		// changed.
		for (ArchiveNode child : children)
			if (child.name.equals("String") && key.equals(child.getString("Key")))
				return child;
		return null;
	}

	/** Sets the value of the field with this key, adding the field when missing. */
	public void setField(String key, String value) {
		ArchiveNode field = getField(key);
		if (field == null) {
			// A missing field is appended after the entry's existing children.
			field = add(new ArchiveNode("String"));
			field.setProperty("Key", key);
		}
		field.setProperty("Value", value);
	}
}
