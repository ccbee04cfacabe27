package net.renvivel.androxplorerpro.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;

import jcifs.smb.SmbFile;

import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.filelist.EntryCache;

/**
 * A file or folder by path: a local file, or through jcifs an smb:// path. The SMB calls that
 * fail answer false, 0 or null.
 */
public class FileEntry {

	/**
	 * Each constructor sets one of file and smbFile. Every method takes the local branch when
	 * smbFile is null.
	 */
	private File file;

	private SmbFile smbFile;

	public FileEntry(File aFile) {
		this.file = aFile;
	}

	public FileEntry(String aPath) {
		// An empty name makes the entry the path itself.
		this(aPath, "");
	}

	/**
	 * The entry aName inside aParent; an empty name means aParent itself. An SMB parent is taken
	 * as a folder, with or without its closing "/".
	 */
	public FileEntry(String aParent, String aName) {
		if (aParent.startsWith("smb://")) {
			try {
				smbFile = (aName.length() == 0) ? new SmbFile(aParent)
						: new SmbFile(new SmbFile(aParent.endsWith("/") ? aParent : aParent + "/"), aName);
			} catch (MalformedURLException e) {
				// A malformed URL becomes unchecked, so callers of this constructor catch nothing.
				throw new IllegalArgumentException(e);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else
			file = (aName.length() == 0) ? new File(aParent) : new File(aParent, aName);
	}

	private FileEntry(SmbFile aSmbFile) {
		this.smbFile = aSmbFile;
	}

	public String getPath() {
		return (smbFile != null) ? smbFile.getPath() : file.getPath();
	}

	/** The name in its folder; an SMB folder's ends with "/". */
	public String getName() {
		return (smbFile != null) ? smbFile.getName() : file.getName();
	}

	/** A key of the path, the same for every entry of that path. */
	public int getId() {
		return (int) PathKey.fromPath(getPath());
	}

	/** True for a local path; a local folder's writability is probed with a marker file. */
	public boolean isLocal() {
		return smbFile == null;
	}

	public boolean isDirectory() {
		if (smbFile == null)
			return file.isDirectory();
		try {
			return smbFile.isDirectory();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isHidden() {
		if (smbFile == null)
			return file.isHidden();
		try {
			// A leading "." counts as hidden on a server too, as File.isHidden treats it on
			// Unix-like systems.
			return smbFile.isHidden() || smbFile.getName().startsWith(".");
		} catch (IOException e) {
			return false;
		}
	}

	public boolean exists() {
		if (smbFile == null)
			return file.exists();
		try {
			// An unreachable server reads as a missing entry.
			return smbFile.exists();
		} catch (IOException e) {
			return false;
		}
	}

	public long length() {
		if (smbFile == null)
			return file.length();
		try {
			return smbFile.length();
		} catch (IOException e) {
			return 0;
		}
	}

	public long lastModified() {
		if (smbFile == null)
			return file.lastModified();
		try {
			return smbFile.lastModified();
		} catch (IOException e) {
			return 0;
		}
	}

	public boolean canRead() {
		if (smbFile == null)
			return file.canRead();
		try {
			return smbFile.canRead();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean canWrite() {
		if (smbFile == null)
			return file.canWrite();
		try {
			return smbFile.canWrite();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isExecutable() {
		// SMB entries are never executable.
		return smbFile == null && file.canExecute();
	}

	/** True for a local symbolic link. */
	public boolean isLink() {
		// Files.isSymbolicLink does not follow the link, so a dangling link still counts.
		return smbFile == null && Files.isSymbolicLink(file.toPath());
	}

	public InputStream getInputStream() throws IOException {
		return (smbFile != null) ? smbFile.getInputStream() : new FileInputStream(file);
	}

	/** Writes the file anew. */
	public OutputStream getOutputStream() throws IOException {
		return (smbFile != null) ? smbFile.getOutputStream() : new FileOutputStream(file);
	}

	public boolean setLastModified(long time) {
		if (smbFile == null)
			return file.setLastModified(time);
		try {
			// The jcifs call returns nothing, so success is assumed unless it throws.
			smbFile.setLastModified(time);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean delete() {
		if (smbFile == null)
			return file.delete();
		try {
			// As with setLastModified, only an exception reports failure.
			smbFile.delete();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean createNewFile() {
		try {
			if (smbFile == null)
				return file.createNewFile();
			// Checked first so that an existing SMB file answers false, as File.createNewFile
			// does.
			if (smbFile.exists())
				return false;
			smbFile.createNewFile();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean mkdir() {
		if (smbFile == null)
			return file.mkdir();
		try {
			smbFile.mkdir();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Renames within the disk or within one server; false across them. */
	public boolean renameTo(FileEntry aDest) {
		if (smbFile == null || aDest.smbFile == null)
			return file != null && aDest.file != null && file.renameTo(aDest.file);
		try {
			smbFile.renameTo(aDest.smbFile);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The entries of a folder, null when it cannot be listed. */
	public FileEntry[] listFiles() {
		FileEntry[] result;
		if (smbFile == null) {
			File[] files = file.listFiles();
			// File.listFiles gives null for a non-folder or an I/O error; passed on as null.
			if (files == null)
				return null;
			result = new FileEntry[files.length];
			for (int i = 0; i < files.length; i++)
				result[i] = new FileEntry(files[i]);
		} else {
			try {
				SmbFile[] files = smbFile.listFiles();
				// An empty folder gives an empty array, not null.
				result = new FileEntry[files.length];
				for (int i = 0; i < files.length; i++)
					result[i] = new FileEntry(files[i]);
			} catch (IOException e) {
				return null;
			}
		}
		return result;
	}

	/** The parent folder, null at the top. */
	public FileEntry getParentEntry() {
		if (smbFile != null) {
			String parent = smbFile.getParent();
			return parent.equals("smb://") ? null : new FileEntry(parent);
		}
		File parent = file.getParentFile();
		return (parent == null) ? null : new FileEntry(parent);
	}

	/** True when a list of this path is kept in the EntryCache. */
	public boolean isCached() {
		return EntryCache.get(PathKey.fromPath(getPath())) != null;
	}

	/** Where the entry lives: the path of its folder, "" at the top. */
	public String getDescription() {
		FileEntry parent = getParentEntry();
		return (parent == null) ? "" : parent.getPath();
	}

	/** Folders sort before files: 0 for a folder, 1 for a file. */
	public int getSortOrder() {
		// An SMB entry that cannot be reached counts as a file.
		return isDirectory() ? 0 : 1;
	}
}
