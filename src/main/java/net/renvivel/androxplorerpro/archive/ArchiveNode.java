package net.renvivel.androxplorerpro.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.linguafranca.pwdb.kdbx.Helpers;

/**
 * One element of a password database in the KeePass 2 XML layout: its tag, attributes, text and
 * child elements in document order.
 */
public class ArchiveNode {
	/** The tag of the element, e.g. "Group", "Entry", "Name", "Times". */
	public String name;
	public List<ArchiveNode> children = new ArrayList<ArchiveNode>();
	public ArchiveNode parent;
	public Map<String, String> attributes = new LinkedHashMap<String, String>();
	/**
	 * Starts as "" because the parser appends each text piece to it.
	 */
	protected String text = "";

	public ArchiveNode(String name) {
		this.name = name;
	}

	/** Appends child as the last child element and returns it. */
	public ArchiveNode add(ArchiveNode child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	/** The first child element with this tag, or null. */
	public ArchiveNode getChild(String tag) {
		for (ArchiveNode child : children)
			if (child.name.equals(tag))
				return child;
		return null;
	}

	public String getText() {
		return text;
	}

	/** The text of the first child element with this tag, or null when there is none. */
	public String getString(String tag) {
		ArchiveNode child = getChild(tag);
		// A missing element gives null, while an empty one gives "".
		return (child == null) ? null : child.text;
	}

	/** Sets the text of the child element with this tag, appending the element when missing. */
	public void setProperty(String tag, String value) {
		ArchiveNode child = getChild(tag);
		// Only the first element with this tag is changed. A missing one is appended last.
		if (child == null)
			child = add(new ArchiveNode(tag));
		child.text = value;
	}

	/** The Value of a String field (an element holding Key and Value). */
	public String getValue() {
		return getString("Value");
	}

	/** A time of the node's Times element, e.g. "LastModificationTime". */
	public Date getDate(String key) {
		// A node without a Times child throws NullPointerException.
		return Helpers.toDate(getChild("Times").getString(key));
	}

	/**
	 * The names of the groups that hold this node, below the top group of the database: "/" for a
	 * node of the top group, "/Internet/" for one of its group "Internet".
	 */
	public String getParentPath() {
		String path = "/";
		// The walk stops at the group whose parent is not an ArchiveFile, so that group's Name is
		// left out of the path.
		for (ArchiveNode group = parent; group != null && group.parent instanceof ArchiveFile; group = group.parent)
			path = "/" + group.getString("Name") + path;
		return path;
	}
}
