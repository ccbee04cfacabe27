/*
 * Wraps one archive node as an item for the file list. The constructor takes the display name from
 * the node's fields, and the overrides read the modification time and parent path from the same
 * node. getEntry hands the node back to callers.
 */
package net.renvivel.androxplorerpro.filelist;

import java.util.Date;

import net.renvivel.androxplorerbase.items.BaseListItem;
import net.renvivel.androxplorerpro.archive.ArchiveFile;
import net.renvivel.androxplorerpro.archive.ArchiveFolder;
import net.renvivel.androxplorerpro.archive.ArchiveMetadata;
import net.renvivel.androxplorerpro.archive.ArchiveNode;

public class ArchiveEntryItem extends BaseListItem {

	private ArchiveNode node;

	/**
	 * An ArchiveFolder supplies its name through its "Title" field. Any other node supplies its
	 * "Name" string.
	 */
	public ArchiveEntryItem(ArchiveNode newNode, int theIndex)  {
		node=newNode;
		index=theIndex;
		if (node instanceof ArchiveFolder){
			name=((ArchiveFolder)newNode).getField("Title").getValue();
			isFile=true;
		}else{
			name=newNode.getString("Name");
			isFile=false;
		}
			
		setEnabled(true);

	}
	
	@Override
	public void setSelected(boolean selected) {
		// Touch the node to record the last access to it.
		((ArchiveMetadata) node.getChild("Times")).setDate("LastAccessTime", new Date());
		this.selected=selected;
	}

	@Override
	public long getLastModified() {
		// Stays 0 when the node is null, or when it is neither an ArchiveFile nor an
		// ArchiveFolder. Otherwise it is the node's "LastModificationTime" date in milliseconds.
		long lastModificationTime=0;
		if (node!=null){
			if (node instanceof ArchiveFile){
				lastModificationTime=((ArchiveFile)node).getDate("LastModificationTime").getTime();
			}else if (node instanceof ArchiveFolder){
				lastModificationTime=((ArchiveFolder)node).getDate("LastModificationTime").getTime();
			}
		}
		
		return lastModificationTime;
	}

	@Override
	public boolean isDropTarget() {
		return true;
	}

	@Override
	public boolean isDropSource() {
		return true;
	}

	@Override
	public boolean canShowFolder() {
		return false;
	}

	@Override
	// Returns the node path followed by its name.
	public String getFullPath() {
		// Without a node the result is an empty string, not null.
		return (node==null?"":node.getParentPath()+name);
	}

	public ArchiveNode getEntry(){
		return node;
	}
}
