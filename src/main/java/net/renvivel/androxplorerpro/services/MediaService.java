package net.renvivel.androxplorerpro.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A store of thumbnails on disk, one file per item key (ListItem.getCacheKey). A stored thumbnail
 * starts with a 12-byte header: the item's last-modified time (8 bytes), then width and height
 * (2 bytes each); the compressed picture follows.
 */
public class MediaService {
	public static final int HEADER_SIZE = 12;

	private final File folder;

	public MediaService(File folder) {
		this.folder = folder;
		// Made up front so putThumbnail can write straight into the folder.
		folder.mkdirs();
	}

	private File fileOf(long key) {
		return new File(folder, Long.toString(key));
	}

	// the item is known here; the key names the file, so the location is not needed to find it
	public boolean contains(long mediaId, String location) {
		return fileOf(mediaId).isFile();
	}

	// the file was renamed: its entry moves to the new key
	public void updateUid(long mediaId, long newUid, String location) {
		// Moves the file itself, so header and picture come along unchanged.
		fileOf(mediaId).renameTo(fileOf(newUid));
	}

	// a thumbnail stored for exactly this last-modified time
	public boolean hasThumbnail(long key, long lastModified) {
		File file = fileOf(key);
		// A file shorter than the header holds no time, so it counts as missing.
		if (!file.isFile() || file.length() < HEADER_SIZE)
			return false;
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				// Exact match, unlike getThumbnail; readLong is big-endian, the order ByteBuffer
				// writes the header in.
				return in.readLong() == lastModified;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	// the stored bytes, header included, when stored for minLastModified or later; else null
	public byte[] getThumbnail(long key, long minLastModified) {
		File file = fileOf(key);
		if (!file.isFile())
			return null;
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				byte[] data = new byte[(int) in.length()];
				in.readFully(data);
				// Stored for minLastModified or later passes, so a thumbnail newer than asked for
				// is still returned.
				if (data.length < HEADER_SIZE || ByteBuffer.wrap(data).getLong() < minLastModified)
					return null;
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public void removeThumbnail(long key) {
		fileOf(key).delete();
	}

	// stores the picture with its header and returns the stored bytes
	public byte[] putThumbnail(long key, long lastModified, int width, int height, byte[] picture) {
		ByteBuffer data = ByteBuffer.allocate(HEADER_SIZE + picture.length);
		// Width and height keep 16 bits: 70000 is stored as 4464.
		data.putLong(lastModified).putShort((short) width).putShort((short) height).put(picture);
		try {
			// Overwrites any earlier thumbnail under the key.
			FileOutputStream out = new FileOutputStream(fileOf(key));
			try {
				out.write(data.array());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// not stored: the thumbnail is made again next time
		}
		// Returned even when the write failed, so the caller still has the thumbnail to show.
		return data.array();
	}
}
