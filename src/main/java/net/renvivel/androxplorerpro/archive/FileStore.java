package net.renvivel.androxplorerpro.archive;

/**
 * A node that holds groups, each known by its Name.
 */
public abstract class FileStore extends ArchiveNode {

	public FileStore(String name) {
		super(name);
	}

	/** True when a child group is named name. */
	public boolean contains(String name) {
		// Only ArchiveFile children count; name must not be null when one exists.
		for (ArchiveNode child : children)
			if (child instanceof ArchiveFile && name.equals(child.getString("Name")))
				return true;
		return false;
	}
}
