package net.renvivel.androxplorerpro.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import jp.gr.java_conf.dangan.util.lha.LhaFile;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * File kinds by name: archive type, password database type, key files, MIME types.
 */
public class ArchiveUtils {

	public static final int ZIP = 1;
	public static final int SEVEN_ZIP = 2;
	public static final int RAR = 3;
	public static final int TAR = 4;
	public static final int GZIP = 5;
	public static final int BZIP2 = 6;
	public static final int LHA = 7;
	public static final int ARJ = 8;
	public static final int CAB = 9;
	public static final int ISO = 10;
	/** The first volume of a split archive (name.001). */
	public static final int SPLIT = 11;

	/** A KeePass 2 (KDBX) password database. */
	public static final int DATABASE_KDBX = 0;

	/**
	 * The archive type of the file by its extension, 0 when it is not an archive. The callers
	 * pass "" as aHint.
	 */
	public static int getArchiveType(String aPath, String aHint) {
		String ext = DateFormatter.getExtension(aPath).toLowerCase(Locale.US);
		if (ext.equals("zip"))
			return ZIP;
		if (ext.equals("7z"))
			return SEVEN_ZIP;
		if (ext.equals("rar"))
			return RAR;
		if (ext.equals("tar"))
			return TAR;
		if (ext.equals("gz") || ext.equals("tgz"))
			return GZIP;
		if (ext.equals("bz2") || ext.equals("tbz2"))
			return BZIP2;
		if (ext.equals("lzh") || ext.equals("lha"))
			return LHA;
		if (ext.equals("arj"))
			return ARJ;
		if (ext.equals("cab"))
			return CAB;
		if (ext.equals("iso"))
			return ISO;
		if (ext.equals("001"))
			return SPLIT;
		return 0;
	}

	/** The password database type of the file, -1 when it is not one. */
	public static int getDatabaseType(String aPath) {
		return DateFormatter.getExtension(aPath).equalsIgnoreCase("kdbx") ? DATABASE_KDBX : -1;
	}

	public static boolean isKeyFile(String aPath) {
		return aPath.toLowerCase(Locale.US).endsWith(Constants.KEY_FILE_EXTENSION);
	}

	/** A volume of a multi-volume archive: name.001, name.partN.rar, name.r00, name.z01. */
	public static boolean isMultiVolume(String aPath) {
		String name = new File(aPath).getName().toLowerCase(Locale.US);
		return name.matches(".*\\.(\\d{3}|part\\d+\\.rar|r\\d{2}|z\\d{2})");
	}

	/** The number of entries of an archive, 0 when it is none or cannot be read. */
	public static int countEntries(String aPath, String aHint) {
		int type = getArchiveType(aPath, aHint);
		if (type <= 0)
			return 0;
		try {
			if (type == LHA) {
				LhaFile lha = new LhaFile(aPath);
				try {
					return lha.size();
				} finally {
					lha.close();
				}
			}
			RandomAccessFile file = new RandomAccessFile(aPath, "r");
			try {
				IInArchive archive = SevenZip.openInArchive(null, new RandomAccessFileInStream(file));
				try {
					return archive.getNumberOfItems();
				} finally {
					archive.close();
				}
			} finally {
				file.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/** The MIME type by extension, null when unknown. */
	public static String getMimeType(String aPath) {
		String ext = DateFormatter.getExtension(aPath).toLowerCase(Locale.US);
		if (ext.length() == 0)
			return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/** Images, audio and video. */
	public static boolean isMediaFile(String aPath) {
		String mime = getMimeType(aPath);
		return mime != null
				&& (mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/"));
	}
}
