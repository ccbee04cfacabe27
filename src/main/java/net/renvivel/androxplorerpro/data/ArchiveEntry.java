package net.renvivel.androxplorerpro.data;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * An entry of an open archive: its path is the archive's path followed by the entry's path
 * inside it.
 */
public class ArchiveEntry extends ListItem {

	private String archiveName;

	private String folderName;

	private boolean directory;

	private long size;

	private long packedSize;

	private boolean encrypted;

	private long lastModified;

	/**
	 * @param aArchiveName the archive's path
	 * @param aFolderName the folder of the entry inside the archive ("" at the top)
	 * @param aName the entry's name
	 */
	public ArchiveEntry(String aArchiveName, String aFolderName, String aName, boolean aDirectory,
			long aSize, long aPackedSize, boolean aEncrypted, long aLastModified) {
		this.archiveName = aArchiveName;
		// folderName must not be null, since getPath reads its length.
		this.folderName = aFolderName;
		this.name = aName;
		this.directory = aDirectory;
		this.size = aSize;
		this.packedSize = aPackedSize;
		this.encrypted = aEncrypted;
		this.lastModified = aLastModified;
	}

	public String getArchiveName() {
		return archiveName;
	}

	public String getFolderName() {
		return folderName;
	}

	@Override
	public String getPath() {
		// The folder part is left out at the top, so no double slash appears: folder "" gives
		// "a.zip/x.txt", folder "d" gives "a.zip/d/x.txt".
		return archiveName + "/" + ((folderName.length() > 0) ? folderName + "/" : "") + name;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public long getSize() {
		return size;
	}

	/** The compressed size, 0 when the archive does not tell it. */
	public long getPackedSize() {
		return packedSize;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}
}
