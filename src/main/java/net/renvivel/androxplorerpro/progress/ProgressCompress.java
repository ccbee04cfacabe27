package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archives.io.StreamUtils;
import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IOutCreateArchive;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutFeatureSetEncryptHeader;
import net.sf.sevenzipjbinding.IOutItemAllFormats;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;

/**
 * An operation that writes files and folders into a new archive.
 */
public abstract class ProgressCompress extends ProgressTask {

	public ProgressCompress(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	@Override
	public String getProgressTypeString() {
		return app.getString(R.string.progress_type_compress);
	}

	/**
	 * Writes the files and folders, each under its own name, into a new archive: a zip when the
	 * name ends with ".zip", otherwise a 7z. With a password (null for none) the entries are
	 * encrypted, and the headers of a 7z as well, so a 7z opens only with it. An existing file is
	 * not overwritten; a failed or cancelled archive is deleted. Failures are reported.
	 */
	protected boolean createArchive(File archive, List<File> roots, String password) {
		// An existing file is never overwritten or deleted here; it is reported instead.
		if (archive.exists()) {
			addReport(R.drawable.ic_action_extract, archive.getPath(), app.getString(R.string.exception_io));
			return false;
		}
		// files and paths stay in step: index i of one belongs to index i of the other, as the
		// callback reads both by index.
		List<File> files = new ArrayList<File>();
		List<String> paths = new ArrayList<String>();
		for (File root : roots)
			collect(root, root.getName(), files, paths);
		// Locale.US keeps the lower-casing independent of the device language; "ARCHIVE.ZIP" also
		// makes a zip.
		boolean zip = archive.getName().toLowerCase(Locale.US).endsWith(".zip");
		RandomAccessFile out = null;
		IOutCreateArchive<IOutItemAllFormats> outArchive = null;
		CreateCallback callback = new CreateCallback(files, paths, password);
		boolean ok = false;
		try {
			out = new RandomAccessFile(archive, "rw");
			outArchive = SevenZip.openOutArchive(zip ? ArchiveFormat.ZIP : ArchiveFormat.SEVEN_ZIP);
			// Only a 7z gets encrypted headers; a zip's entry names stay readable.
			if (password != null && !zip)
				((IOutFeatureSetEncryptHeader) outArchive).setHeaderEncryption(true);
			// The count matches files, as the library asks the callback for items 0 to size-1.
			outArchive.createArchive(new RandomAccessFileOutStream(out), files.size(), callback);
			// Set only once the whole archive was written.
			ok = true;
		} catch (IOException e) {
			addReport(R.drawable.ic_action_extract, archive.getPath(), app.getString(R.string.exception_io));
		} finally {
			// Every handle is closed whatever happened, and before the archive may be deleted
			// below.
			StreamUtils.closeQuietly(outArchive);
			StreamUtils.closeQuietly(out);
			for (RandomAccessFile file : callback.opened)
				StreamUtils.closeQuietly(file);
		}
		// Deleted only after its handle was closed above.
		if (!ok)
			archive.delete();
		return ok;
	}

	private void collect(File file, String path, List<File> files, List<String> paths) {
		files.add(file);
		paths.add(path);
		// A linked folder is stored as an entry but not followed, so a link loop cannot recurse.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			// Root photos holding a/b.jpg gives photos, photos/a, photos/a/b.jpg; a parent always
			// comes before its children.
			for (File child : file.listFiles())
				collect(child, path + "/" + child.getName(), files, paths);
		}
	}

	/**
	 * Hands the files to the archive one by one; stops the archive when the operation is
	 * cancelled.
	 */
	private class CreateCallback implements IOutCreateCallback<IOutItemAllFormats>, ICryptoGetTextPassword {
		private List<File> files;
		private List<String> paths;
		private String password;
		/** The files read so far; the archive may read several at once, so all stay open to the end. */
		List<RandomAccessFile> opened = new ArrayList<RandomAccessFile>();

		CreateCallback(List<File> files, List<String> paths, String password) {
			this.files = files;
			this.paths = paths;
			this.password = password;
		}

		public void setTotal(long total) {
		}

		public void setCompleted(long complete) throws SevenZipException {
			// Throwing here is how a cancel reaches the library and stops the write.
			if (cancelled)
				throw new SevenZipException("cancelled");
		}

		/**
		 * A folder entry carries no data size; a file's size is read now, before its stream is
		 * asked for.
		 */
		public IOutItemAllFormats getItemInformation(int index, OutItemFactory<IOutItemAllFormats> factory) {
			File file = files.get(index);
			IOutItemAllFormats item = factory.createOutItem();
			item.setPropertyPath(paths.get(index));
			item.setPropertyLastModificationTime(new Date(file.lastModified()));
			if (file.isDirectory())
				item.setPropertyIsDir(true);
			else
				item.setDataSize(file.length());
			return item;
		}

		public ISequentialInStream getStream(int index) throws SevenZipException {
			File file = files.get(index);
			// Folders give no stream, as they carry no data.
			if (file.isDirectory())
				return null;
			try {
				RandomAccessFile in = new RandomAccessFile(file, "r");
				opened.add(in);
				return new RandomAccessFileInStream(in);
			} catch (IOException e) {
				throw new SevenZipException(file.getPath(), e);
			}
		}

		public void setOperationResult(boolean operationResultOk) {
		}

		public String cryptoGetTextPassword() {
			return password;
		}
	}
}
