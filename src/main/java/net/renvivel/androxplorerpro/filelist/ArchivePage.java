package net.renvivel.androxplorerpro.filelist;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.gr.java_conf.dangan.util.lha.LhaFile;
import jp.gr.java_conf.dangan.util.lha.LhaHeader;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;
import net.renvivel.androxplorerpro.archives.io.StreamUtils;
import net.renvivel.androxplorerpro.data.ArchiveEntry;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.progress.AXProgressArchiveExtract;
import net.renvivel.androxplorerpro.progress.ProgressEntry;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.tasks.AppTask;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * The entries of one folder of an archive. The archive is opened (LHA through jlha, the other
 * formats through 7-Zip) and indexed into a tree once; the page then lists a folder of the tree
 * and enters its sub-folders. Its path is the archive's path, and it cannot be written to.
 */
public class ArchivePage extends AbstractFileList {

	private File archiveFile;
	private String password;
	private String innerPath;
	private ArchiveIndexer indexer;
	/** The folder of the archive that is listed. */
	private TreeNode currentNode;
	private boolean indexed = false;
	private RandomAccessFile archiveStream;
	private IInArchive inArchive;
	private LhaFile lhaFile;
	private LhaHeader[] lhaHeaders;
	private ArchiveLoadTask loader;

	/**
	 * @param innerPath the folder inside the archive to list first, "" for the top
	 */
	public ArchivePage(String archivePath, String password, String innerPath) {
		super(archivePath);
		this.archiveFile = new File(archivePath);
		this.password = password;
		this.innerPath = innerPath;
		this.indexer = new ArchiveIndexer(archiveFile.getName());
		this.readOnly = true;
	}

	/** The tree of the archive while it is loaded, else null. */
	public TreeNode getArchiveRoot() {
		// indexed turns true only after a load succeeds, so a tree being rebuilt is never handed
		// out.
		return indexed ? indexer.root : null;
	}

	public File getArchiveFile() {
		return archiveFile;
	}

	@Override
	public String getTitle(AppContext aContext) {
		return archiveFile.getName();
	}

	@Override
	public void setItems(ListItem[] aItems) {
		// Called from the load task's background thread: clearing, refilling and counting run
		// under the list's lock.
		synchronized (this.items) {
			this.items.clear();
			this.items.addAll(Arrays.asList(aItems));
			this.itemCount = this.items.size();
		}
	}

	/** Opens and indexes the archive, then lists its first folder; an indexed archive is only listed again. */
	@Override
	public boolean startTask(AppContext aContext, boolean aSkipCheck) {
		// With a built tree only the starting folder is looked up again; the tree is reused.
		if (indexed)
			currentNode = findFolder(innerPath);
		// aSkipCheck forces a fresh index; an archive not yet indexed is always indexed.
		load((AndroXplorerApp) aContext, aSkipCheck || !indexed);
		return false;
	}

	/** Lists the current folder, indexing the archive first when asked. */
	private void load(AndroXplorerApp app, boolean reindex) {
		// Only one load runs at a time: the previous one is cancelled before the next starts.
		cancelTask(app);
		loader = new ArchiveLoadTask(app, reindex);
		loader.executeTask();
	}

	@Override
	public void cancelTask(AppContext aContext) {
		if (loader != null)
			loader.cancel(true);
		loader = null;
	}

	/** Enters the folder entry at the position; other entries are left alone. */
	public void openEntry(int position, AndroXplorerApp app) {
		ListItem item = getItem(position);
		if (item == null || !item.isDirectory())
			return;
		// Found by name, since the sorted list order differs from the tree's child order.
		int index = currentNode.findChildIndex(item.getName());
		if (index < 0)
			return;
		currentNode = (TreeNode) currentNode.children.get(index);
		load(app, false);
	}

	/** Goes back to the folder that holds the current one; false at the top. */
	public boolean openParent(AndroXplorerApp app) {
		// Also false before the first index, when there is no current folder.
		if (currentNode == null || currentNode.parent == null)
			return false;
		currentNode = currentNode.parent;
		load(app, false);
		return true;
	}

	/**
	 * Copy: queues the extraction of the checked entries (folders with their contents) as the
	 * operation waiting for a paste, in place of a pending one.
	 */
	@Override
	public int startMove(AppContext aContext, boolean aSkipCheck) {
		ProgressHolder prior = aContext.getFileManager().getPendingTask();
		if (prior != null) {
			ProgressItem priorItem = ProgressRegistry.find(prior.getItem());
			// Only a prior task still waiting for a paste is dropped; a running one stays in the
			// registry.
			if (priorItem != null && priorItem.isPending())
				ProgressRegistry.remove(priorItem);
		}
		List<Integer> indices = new ArrayList<Integer>();
		ListItem[] checked = getCheckedItems();
		int result = 0;
		if (checked != null) {
			for (ListItem item : checked) {
				// A checked folder stands for every entry below it in the tree.
				if (item.isDirectory()) {
					int index = currentNode.findChildIndex(item.getName());
					if (index >= 0)
						((TreeNode) currentNode.children.get(index)).collectIndices(indices);
				} else {
					// Files are matched by name, and every match is added.
					for (Object file : currentNode.files) {
						if (((TreeEntry) file).name.equals(item.getName()))
							indices.add(((TreeEntry) file).index);
					}
				}
				// Counts checked items, not archive entries; a folder whose name is not found
				// still counts.
				result++;
			}
		}
		AXProgressArchiveExtract task = new AXProgressArchiveExtract((AndroXplorerApp) aContext, this, password,
				indices, currentNode.getPath());
		aContext.getFileManager().setPendingTask(task);
		return result;
	}

	/** Closes the archive and drops its tree. */
	@Override
	public void onDestroy() {
		// cancelTask does not read its context, so null is accepted.
		cancelTask(null);
		// Cleared first, so getArchiveRoot returns null from here on.
		indexed = false;
		closeArchive();
		indexer.clear();
	}

	private void closeArchive() {
		// The 7-Zip archive is closed before the file it reads from.
		StreamUtils.closeQuietly(inArchive);
		StreamUtils.closeQuietly(archiveStream);
		if (lhaFile != null) {
			try {
				lhaFile.close();
			} catch (IOException e) {
			}
		}
		// Nulled so a later index starts fresh and makeEntry treats a null inArchive as LHA.
		inArchive = null;
		archiveStream = null;
		lhaFile = null;
	}

	/** Opens the archive and reads its tree; false when it cannot be read (for example without its password). */
	private boolean index(ArchiveProgressListener listener) {
		// Whatever was open is closed first, so a re-index keeps no earlier handles.
		closeArchive();
		try {
			// The type is told from the path: LHA goes through jlha, every other type through
			// 7-Zip.
			if (ArchiveUtils.getArchiveType(archiveFile.getPath(), "") == ArchiveUtils.LHA) {
				lhaFile = new LhaFile(archiveFile);
				lhaHeaders = lhaFile.getEntries();
				return indexer.indexLha(lhaFile, archiveFile.getName(), listener);
			}
			archiveStream = new RandomAccessFile(archiveFile, "r");
			// A null format lets 7-Zip detect the archive type from its content.
			inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(archiveStream), password);
			return indexer.indexArchive(inArchive, archiveFile.getName(), listener);
		} catch (IOException e) {
			// Anything half opened is closed again, so no handle stays open after a failure.
			closeArchive();
			return false;
		}
	}

	/** The folder of the tree that innerPath names, as far as it exists. */
	private TreeNode findFolder(String path) {
		TreeNode node = indexer.root;
		// Empty parts are skipped, and so is a name not found, with the walk going on from the
		// same folder: "a/x/b" without x reaches a/b when a holds b; "" stays at the top.
		for (String name : path.split("/")) {
			int index = (name.length() == 0) ? -1 : node.findChildIndex(name);
			if (index >= 0)
				node = (TreeNode) node.children.get(index);
		}
		return node;
	}

	/** Fills the page with the folders and files of the current folder, in the pane's order. */
	private void listFolder(AndroXplorerApp app) {
		String folder = currentNode.getPath();
		// A non-empty folder path ends in a separator, cut because ArchiveEntry.getPath adds "/"
		// itself: "docs/" becomes "docs".
		if (folder.length() > 0)
			folder = folder.substring(0, folder.length() - 1);
		List<ListItem> list = new ArrayList<ListItem>();
		// Folders go in first, then files; the sort below decides the order shown.
		for (Object child : currentNode.children)
			list.add(makeEntry(app, ((TreeNode) child).index, folder, ((TreeNode) child).name, true));
		for (Object file : currentNode.files)
			list.add(makeEntry(app, ((TreeEntry) file).index, folder, ((TreeEntry) file).name, false));
		ListItem[] entries = list.toArray(new ListItem[list.size()]);
		// Sorted by the active pane's settings as they are now.
		int pane = app.getFileManager().getActivePane();
		Arrays.sort(entries, new ItemComparator(app.getSettings().getSortMode(pane),
				app.getSettings().isSortDescending(pane)));
		setItems(entries);
	}

	private ArchiveEntry makeEntry(AndroXplorerApp app, int index, String folder, String name, boolean directory) {
		long size = 0;
		long packedSize = 0;
		boolean encrypted = false;
		long modified = 0;
		// a folder made only of the paths below it has no entry of its own
		if (index >= 0) {
			// The size comes from the index; the other details are read per entry from the open
			// archive.
			size = ((ProgressEntry) indexer.entryMap.get(index)).size;
			// inArchive is null for an LHA archive, whose details are in its headers.
			if (inArchive != null) {
				try {
					// A property the format does not give comes back null and keeps its 0 default.
					Object value = inArchive.getProperty(index, PropID.PACKED_SIZE);
					if (value != null)
						packedSize = (Long) value;
					// Boolean.TRUE.equals counts a null property as not encrypted.
					encrypted = Boolean.TRUE.equals(inArchive.getProperty(index, PropID.ENCRYPTED));
					value = inArchive.getProperty(index, PropID.LAST_MODIFICATION_TIME);
					if (value != null)
						modified = ((Date) value).getTime();
				} catch (IOException e) {
				}
			} else {
				// For LHA, encrypted always stays false.
				packedSize = lhaHeaders[index].getCompressedSize();
				modified = lhaHeaders[index].getLastModified().getTime();
			}
		}
		ArchiveEntry entry = new ArchiveEntry(archiveFile.getPath(), folder, name, directory, size, packedSize,
				encrypted, modified);
		entry.iconResId = IconResolver.getIconForPath(name, directory, app);
		return entry;
	}

	/**
	 * Indexes the archive when asked, lists the first folder and tells the listener of the
	 * activity; it is also the listener of the indexing, which stops when the task is cancelled.
	 */
	private class ArchiveLoadTask extends AppTask<Void, Void, Boolean> implements ArchiveProgressListener {
		private boolean reindex;

		ArchiveLoadTask(AndroXplorerApp app, boolean reindex) {
			super(app);
			this.reindex = reindex;
		}

		@Override
		protected void onPreExecute() {
			setLoading(true);
			ListingListener listener = getListener();
			if (listener != null)
				listener.onPathLoading(path);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (reindex) {
				// indexed drops while the tree is rebuilt, so startTask and getArchiveRoot do not
				// use a half-built tree.
				indexed = false;
				// Passing this task as listener lets a cancel stop the indexing at the next entry.
				if (!index(this))
					return false;
				// Set only after a successful index; on failure currentNode keeps the old folder.
				currentNode = findFolder(innerPath);
			}
			listFolder(app);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// indexed follows each finished load: a failed index leaves it false, so the next
			// startTask indexes again.
			indexed = result;
			setLoading(false);
			ListingListener listener = getListener();
			if (listener == null)
				return;
			if (result)
				listener.onFolderLoaded(path, getItemCount(), true);
			else
				listener.onLoadFailed(path);
		}

		@Override
		protected void onCancelled() {
			// indexed is not touched here.
			setLoading(false);
			ListingListener listener = getListener();
			if (listener != null)
				listener.onFolderUnloaded(path);
		}

		/**
		 * The totals are not used; only cancellation matters to this listener.
		 */
		public void onStart(int count, long totalSize) {
		}

		public boolean onEntry(int index, long size, String path) {
			// False stops the indexing once the task is cancelled.
			return !isCancelled();
		}
	}
}
