/*
 * Opens a possibly multi-volume archive for the inherited extract by giving 7-Zip-JBinding a
 * callback that finds each volume in the folder of the first one. A .7z.001 source is wrapped in
 * VolumedArchiveInStream, which joins the numbered parts. Any other source is opened with the
 * format left for the library to detect, and the library asks the callback for later volumes
 * itself. The same callback answers the volume-name query and supplies the inherited password.
 */
package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;
import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

/**
 * Extracts every entry of a multi-volume archive, given its first volume: the next volumes are
 * opened from the same folder as the archive asks for them.
 */
public class ArchiveExtractTask extends AXProgressArchiveExtractAll {

	public ArchiveExtractTask(AndroXplorerApp app, ArchiveProgressListener listener) {
		super(app, listener);
	}

	@Override
	protected IInArchive openArchive() throws IOException {
		VolumeCallback callback = new VolumeCallback();
		// 7z volumes are joined into one stream; the other formats open their volumes themselves
		if (source.endsWith(".7z.001"))
			return SevenZip.openInArchive(ArchiveFormat.SEVEN_ZIP, new VolumedArchiveInStream(source, callback), callback);
		return SevenZip.openInArchive(null, callback.getStream(source), callback);
	}

	private class VolumeCallback implements IArchiveOpenVolumeCallback, IArchiveOpenCallback, ICryptoGetTextPassword {
		/**
		 * Starts as the first volume's name and follows each volume opened, so a NAME query
		 * reports the latest one; source must already be set when the callback is built.
		 */
		private String name = new File(source).getName();

		public Object getProperty(PropID propID) {
			return propID == PropID.NAME ? name : null;
		}

		public IInStream getStream(String filename) throws SevenZipException {
			// Only the last name part of the request is kept: asking for ../b/x.part2.rar while
			// the source is /sdcard/a/x.part1.rar opens /sdcard/a/x.part2.rar.
			File file = new File(new File(source).getParentFile(), new File(filename).getName());
			// Null tells the library that this volume is absent.
			if (!file.exists())
				return null;
			try {
				RandomAccessFile volume = new RandomAccessFile(file, "r");
				// The open file goes into the inherited streams list and is not closed here.
				streams.add(volume);
				name = file.getName();
				return new RandomAccessFileInStream(volume);
			} catch (IOException e) {
				throw new SevenZipException(file.getPath(), e);
			}
		}

		public void setTotal(Long files, Long bytes) {
		}

		public void setCompleted(Long files, Long bytes) {
		}

		public String cryptoGetTextPassword() {
			return password;
		}
	}
}
