package net.renvivel.androxplorerpro.info;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The description of a deleted item in the recycle bin (Constants.INFO_FILE_NAME beside the item):
 * its name, where it was, its size and when it was deleted, as properties.
 */
public class FileInfo {
	public String name;
	public String originalPath;
	public long size;
	public long deleteTime;

	private final String infoPath;

	public FileInfo(String infoPath) {
		this.infoPath = infoPath;
	}

	public void load() throws IOException {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(infoPath);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// Missing keys load as "" or 0, so an info file that lacks entries still loads.
		name = properties.getProperty("name", "");
		originalPath = properties.getProperty("originalPath", "");
		try {
			size = Long.parseLong(properties.getProperty("size", "0"));
			deleteTime = Long.parseLong(properties.getProperty("deleteTime", "0"));
		} catch (NumberFormatException e) {
			// A size or time that is not a number fails the load in the same way as an unreadable
			// file.
			throw new IOException("bad recycle bin info: " + infoPath);
		}
	}

	/** Writes the fields in the form load reads. */
	public void save() throws IOException {
		Properties properties = new Properties();
		// Properties rejects null values, so name and originalPath must be set before save.
		properties.setProperty("name", name);
		properties.setProperty("originalPath", originalPath);
		properties.setProperty("size", Long.toString(size));
		properties.setProperty("deleteTime", Long.toString(deleteTime));
		FileOutputStream out = new FileOutputStream(infoPath);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}
}
