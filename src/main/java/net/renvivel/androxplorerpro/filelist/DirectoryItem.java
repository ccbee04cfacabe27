package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * A deleted file in the recycle bin: a folder of the bin that holds the file and an info file
 * telling where it came from. Its path is that folder.
 */
public class DirectoryItem extends ListItem {

	private String originalPath;

	private long size;

	private long deleteTime;

	private String contentPath;

	private String folderPath;

	public DirectoryItem(String aName, String aOriginalPath, long aSize, long aDeleteTime,
			String aContentPath, int aIconId, String aFolderPath) {
		this.name = aName;
		this.originalPath = aOriginalPath;
		this.size = aSize;
		this.deleteTime = aDeleteTime;
		this.contentPath = aContentPath;
		this.iconResId = aIconId;
		this.folderPath = aFolderPath;
	}

	@Override
	public String getPath() {
		// The bin folder that holds the file, not the deleted file; see getContentPath.
		return folderPath;
	}

	/** Where the file was before it was deleted. */
	public String getOriginalPath() {
		return originalPath;
	}

	/** The deleted file inside the bin. */
	public String getContentPath() {
		return contentPath;
	}

	@Override
	public long getSize() {
		return size;
	}

	/** The time of deletion. */
	@Override
	public long getLastModified() {
		return deleteTime;
	}
}
