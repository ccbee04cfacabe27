package net.renvivel.androxplorerpro.archive;

/**
 * The Root element of the database: the top group, then the deleted objects.
 */
public class DbRootNode extends ArchiveNode {

	public DbRootNode() {
		// Tagged Root, the key under which DbInfo holds this element.
		super("Root");
	}

	/** The top group, or null. */
	public ArchiveNode getRoot() {
		return getChild("Group");
	}
}
