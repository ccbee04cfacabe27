/*
 * One node of the archive folder tree that ArchiveIndexer builds. children are sub-nodes kept
 * sorted by name ignoring case; files are leaf TreeEntry items in insertion order. On a miss,
 * findChildIndex leaves the insertion point in insertPosition, and getOrAddChild consumes it right
 * away. The two calls must therefore run back to back on the same node.
 */
package net.renvivel.androxplorerpro.filelist;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.util.DateFormatter;

public class TreeNode extends TreeEntry {

	public TreeNode parent = null;
	public boolean isFolder;
	public List children = new ArrayList();
	public List files = new ArrayList();

	/**
	 * Written by a failed findChildIndex and reset to 0 once getOrAddChild has used it.
	 */
	private int insertPosition = 0;

	public TreeNode() {
		super();
		name = "";
	};

	/**
	 * Returns the child's position, or -1 on a miss. Example with children [Alpha, beta, Delta],
	 * searching "Charlie": half=1 gives "beta", which is smaller, so first=2. Then half=2 gives
	 * "Delta", which is larger, so last=2. The search stops with insertPosition 2.
	 */
	public int findChildIndex(String aName) {
		int nEntries = children.size();
		int first = 0;
		int last;
		int half;
		int result;

		last = nEntries;
		while (first != last) {
			half = (first + last) / 2;
			result = aName.compareToIgnoreCase(((TreeNode) children.get(half)).name);
			if (result == 0) {
				// ok we found the item
				return half;
			}
			if (result < 0) {
				last = half;
			} else {
				first = half + 1;
			}
		}
		insertPosition = first;
		return -1;
	}

	TreeNode getParent() {
		return parent;
	}

	/**
	 * Visits the node itself, then its children recursively, then its files. A node adds its own
	 * index only when isFolder is set, so placeholders and the root add nothing for themselves.
	 */
	public void collectIndices(List aCollection) {
		if (isFolder)
			aCollection.add(Integer.valueOf(index));
		for (int i = 0; i < children.size(); i++) {
			((TreeNode) children.get(i)).collectIndices(aCollection);
		}

		for (int i = 0; i < files.size(); i++) {
			TreeEntry theFile = (TreeEntry) files.get(i);
			aCollection.add(Integer.valueOf(theFile.index));
		}
	}

	/**
	 * When the child already exists, a folder call overwrites its index and marks it a folder,
	 * which turns a -1 placeholder into the real entry. A non-folder call leaves it unchanged.
	 * Names that differ only in case resolve to the same child.
	 */
	public TreeNode getOrAddChild(int index, boolean isFolder, String aName) {
		int childIndex = findChildIndex(aName);
		TreeNode child;
		if (childIndex >= 0) {
			child = (TreeNode) children.get(childIndex);
			if (isFolder) {
				child.index = index;
				child.isFolder = isFolder;
			}
		} else {
			child = new TreeNode();
			child.index = index;
			child.name = new String(aName);
			child.isFolder = isFolder;
			child.parent = this;
			children.add(insertPosition, child);
			insertPosition = 0;
		}
		return child;
	}

	/**
	 * Files are neither sorted nor deduplicated, so adding the same name twice gives two entries.
	 */
	public void addFile(int index, String name) {
		TreeEntry item;
		item = new TreeEntry();
		item.index = index;
		item.name = name;
		files.add(item);
	}

	public int entryCount() {
		return children.size() + files.size();
	}

	/**
	 * Clears every descendant before dropping it. This node's own name and index are kept.
	 */
	public void clear() {
		for (int i = 0; i < children.size(); i++) {
			((TreeNode) children.get(i)).clear();
		}
		children.clear();
		files.clear();
	}

	/**
	 * Walks up to the root, putting each name followed by the separator in front of the path built
	 * so far. For c under b under a, the result is a, b and c, each followed by the separator. The
	 * root itself yields an empty string.
	 */
	public String getPath() {
		String path = "";
		TreeNode thisNode = this;
		while (thisNode.parent != null) {
			path = thisNode.name + DateFormatter.PATH_SEPARATOR + path;
			thisNode = thisNode.parent;
		}
		return path;
	}

}
