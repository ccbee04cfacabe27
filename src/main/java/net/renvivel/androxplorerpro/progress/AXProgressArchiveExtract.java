/*
 * Extracts selected entries of the archive at source into destination in the background. LHA
 * archives are read with LhaFile; every other type goes through 7-Zip-JBinding, whose
 * ExtractCallback supplies one output stream per entry. Both paths total the sizes of the chosen
 * entries, call listener.onStart, and then call onEntry before each entry. Either the task's
 * cancelled flag or the listener can stop the run. Each file, archive and output stream that is
 * opened is added to streams, and the finally block in doInBackground closes them however the run
 * ends.
 */
package net.renvivel.androxplorerpro.progress;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.dangan.util.lha.LhaFile;
import jp.gr.java_conf.dangan.util.lha.LhaHeader;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;
import net.renvivel.androxplorerpro.archives.io.StreamUtils;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * Extracts entries of an archive (its source) into the destination folder. Made by a copy on an
 * archive page, it waits for the paste that names the folder; entries keep their paths below the
 * folder of the archive they were copied from.
 */
public class AXProgressArchiveExtract extends ProgressTask {

	/**
	 * Receives start and per-entry events and can cancel. The public constructor takes it from the
	 * file manager; subclasses pass their own.
	 */
	protected ArchiveProgressListener listener;
	protected String password = "";
	/** The entry indices to extract, null for all. */
	private List<Integer> indices;
	/** The folder inside the archive the entries are taken from, "" or ending with "/". */
	private String prefix = "";
	/** The files opened for the archive, closed when the extraction ends. */
	protected List<Closeable> streams = new ArrayList<Closeable>();

	/**
	 * A null indices list extracts every entry. The prefix is stripped from entry paths by
	 * getTarget.
	 */
	public AXProgressArchiveExtract(AndroXplorerApp app, ArchivePage page, String password, List<Integer> indices,
			String prefix) {
		super(app, page);
		this.listener = app.getFileManager().getProgressListener();
		this.password = password;
		this.indices = indices;
		this.prefix = prefix;
	}

	/**
	 * Subclasses start with no page, null indices (all entries), an empty prefix and an empty
	 * password.
	 */
	protected AXProgressArchiveExtract(AndroXplorerApp app, ArchiveProgressListener listener) {
		super(app, null);
		this.listener = listener;
	}

	@Override
	public String getProgressTypeString() {
		return app.getString(R.string.action_bar_extract);
	}

	@Override
	protected void doInBackground() {
		try {
			if (ArchiveUtils.getArchiveType(source, "") == ArchiveUtils.LHA)
				extractLha();
			else
				extractArchive();
		} catch (IOException e) {
			// An IOException here ends the whole extraction with a single report naming the
			// archive.
			addReport(R.drawable.ic_action_extract, source, app.getString(R.string.archive_extract_failed, e.getMessage()));
		} finally {
			for (Closeable stream : streams)
				StreamUtils.closeQuietly(stream);
		}
	}

	protected IInArchive openArchive() throws IOException {
		// The file is registered before openInArchive, so it is still closed if opening the
		// archive throws.
		RandomAccessFile file = new RandomAccessFile(source, "r");
		streams.add(file);
		// A null format lets SevenZip detect the archive type from its content.
		return SevenZip.openInArchive(null, new RandomAccessFileInStream(file), password);
	}

	/** The file an entry goes to: its path below the prefix, in the destination. */
	private File getTarget(String path) {
		// Example: prefix "docs/" and path "/docs/a.txt" give "docs/a.txt", then "a.txt", so the
		// file lands at destination/a.txt. A path outside the prefix keeps its whole relative
		// path.
		if (path.startsWith("/"))
			path = path.substring(1);
		if (path.startsWith(prefix))
			path = path.substring(prefix.length());
		return new File(destination, path);
	}

	private void extractArchive() throws IOException {
		IInArchive archive = openArchive();
		streams.add(archive);
		int[] list;
		if (indices == null) {
			list = new int[archive.getNumberOfItems()];
			for (int i = 0; i < list.length; i++)
				list[i] = i;
		} else {
			list = new int[indices.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = indices.get(i);
		}
		long total = 0;
		for (int index : list) {
			// SIZE can be null (folders, unknown sizes) and then adds nothing; sizes 100 and null
			// give a total of 100.
			Object size = archive.getProperty(index, PropID.SIZE);
			if (size != null)
				total += (Long) size;
		}
		listener.onStart(list.length, total);
		// False means real extraction, not a test run, so getStream is asked for an output stream
		// for each index in list.
		archive.extract(list, false, new ExtractCallback(archive));
	}

	private void extractLha() throws IOException {
		LhaFile lha = new LhaFile(source);
		streams.add(new LhaCloser(lha));
		LhaHeader[] headers = lha.getEntries();
		long total = 0;
		for (int i = 0; i < headers.length; i++) {
			// Same selection rule as the 7-Zip path: null indices takes every header, otherwise
			// only the listed positions.
			if (indices == null || indices.contains(i))
				total += headers[i].getOriginalSize();
		}
		listener.onStart(indices == null ? headers.length : indices.size(), total);
		for (int i = 0; i < headers.length; i++) {
			if (indices != null && !indices.contains(i))
				continue;
			// Checked once per entry; files already written stay in place when the loop stops.
			if (cancelled || listener.isCancelled())
				return;
			String path = headers[i].getPath();
			if (!listener.onEntry(i, headers[i].getOriginalSize(), path))
				return;
			File target = getTarget(path);
			// a directory entry ends with a separator
			if (path.endsWith("/")) {
				target.mkdirs();
				continue;
			}
			target.getParentFile().mkdirs();
			InputStream in = lha.getInputStream(headers[i]);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(target);
				byte[] buffer = new byte[65536];
				int count;
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
				// close sits inside the try so that a failure while flushing is reported for this
				// entry; the later closeQuietly then has nothing left to close.
				out.close();
			} catch (IOException e) {
				// One failed entry is reported under its own path, and the loop goes on with the
				// next header.
				addReport(R.drawable.ic_action_extract, path, app.getString(R.string.archive_extract_failed, e.getMessage()));
			} finally {
				StreamUtils.closeQuietly(in);
				StreamUtils.closeQuietly(out);
			}
		}
	}

	/** Closes the LHA file with the other streams. */
	private static class LhaCloser implements Closeable {
		private LhaFile lha;

		LhaCloser(LhaFile lha) {
			this.lha = lha;
		}

		public void close() throws IOException {
			lha.close();
		}
	}

	/**
	 * Writes each entry to its file; an entry that fails (wrong password, damaged data) is
	 * reported and its file deleted.
	 */
	private class ExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
		/**
		 * path, target and out describe the current entry between getStream and
		 * setOperationResult; a null target means there is nothing to finish.
		 */
		private IInArchive archive;
		private String path;
		private File target;
		private FileOutputStream out;

		ExtractCallback(IInArchive archive) {
			this.archive = archive;
		}

		public ISequentialOutStream getStream(int index, ExtractAskMode extractAskMode) throws SevenZipException {
			// Test and skip modes get no stream, so nothing is written for them.
			if (extractAskMode != ExtractAskMode.EXTRACT)
				return null;
			if (cancelled || listener.isCancelled())
				throw new SevenZipException("cancelled");
			path = archive.getStringProperty(index, PropID.PATH);
			Object size = archive.getProperty(index, PropID.SIZE);
			if (!listener.onEntry(index, size == null ? 0 : (Long) size, path))
				throw new SevenZipException("cancelled");
			target = getTarget(path);
			// A folder entry only creates its directory. Clearing target makes setOperationResult
			// ignore it.
			if (Boolean.TRUE.equals(archive.getProperty(index, PropID.IS_FOLDER))) {
				target.mkdirs();
				target = null;
				return null;
			}
			target.getParentFile().mkdirs();
			try {
				out = new FileOutputStream(target);
				// Registered at once, so the stream is closed in doInBackground even if extraction
				// stops before setOperationResult runs.
				streams.add(out);
			} catch (IOException e) {
				throw new SevenZipException(target.getPath(), e);
			}
			return new ISequentialOutStream() {
				public int write(byte[] data) throws SevenZipException {
					try {
						out.write(data);
					} catch (IOException e) {
						throw new SevenZipException(target.getPath(), e);
					}
					// Returning data.length tells the library that the whole buffer was consumed.
					return data.length;
				}
			};
		}

		public void prepareOperation(ExtractAskMode extractAskMode) {
		}

		/**
		 * Called once after each entry's data has been passed through the stream.
		 */
		public void setOperationResult(ExtractOperationResult result) {
			if (target == null)
				return;
			boolean ok = result == ExtractOperationResult.OK;
			try {
				out.close();
			} catch (IOException e) {
				ok = false;
			}
			// A bad result or a failed close deletes the partial file and reports the entry with
			// the result's name.
			if (!ok) {
				target.delete();
				addReport(R.drawable.ic_action_extract, path, app.getString(R.string.archive_extract_failed, result.toString()));
			}
			// Reset so that a later call without a new stream does not touch this file again.
			target = null;
		}

		public void setTotal(long total) {
		}

		public void setCompleted(long complete) {
		}

		/**
		 * Encrypted entries get the same password that was used to open the archive.
		 */
		public String cryptoGetTextPassword() {
			return password;
		}
	}
}
