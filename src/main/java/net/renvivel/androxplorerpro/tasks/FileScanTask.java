/*
 * Lists a directory into sorted FileItems for an ItemProvider host, reusing the host's cached
 * items when nothing relevant has changed. runInBackground first calls needsRescan, which reads
 * the hidden-file and sort settings, moves a vanished directory to the nearest existing one and
 * decides whether the cache is still valid. Otherwise it probes writability, lists the entries and
 * builds items while publishing progress triples. onResult stores the items on the host and
 * reports the count to the listener. The timestamp saved on the host is what later needsRescan
 * calls compare.
 */
package net.renvivel.androxplorerpro.tasks;

import java.util.Arrays;
import java.util.Vector;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.sorting.ItemComparator;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.ui.PathResolver;

public class FileScanTask extends AppTask
{
	private String path;
	/**
	 * Cleared by needsRescan when cached items are reused. The host's settings are then not
	 * re-recorded, and the listener learns this through onFolderLoaded's last argument.
	 */
	private boolean shouldNotify = true;
	private ItemProvider host;
	private boolean requireReadable;
	private boolean showHidden;
	private ListItem[] items;
	private int sortKey;
	private boolean sortDescending;

	public FileScanTask(AndroXplorerApp ownerapp, boolean requireReadable,
			ItemProvider provider)
	{
		super(ownerapp);
		this.requireReadable = requireReadable;
		this.host = provider;
		path = host.getPath();
	}

	public Integer runInBackground(Void... args)
	{
		// needsRescan returns false when the cache is still valid. The host's current count is
		// returned without touching the filesystem.
		if (!needsRescan())
			return (host.getItemCount());
		// Progress arrays hold {entries seen, entries taken, total}. A first value of -1 or -2 is
		// a stage marker, which showProgress turns into onPathLoading or a pane refresh.
		publishProgress(new Integer[] { -1, 0, 0 });
		FileEntry[] flist;
		try
		{
			FileEntry dir = new FileEntry(path, "");
			// The marker is created and deleted here because canWrite is not used for these
			// directories. A file that already has the marker's name is the user's and stays;
			// the directory's own write flag decides then.
			if (dir.isLocal())
			{
				// Check writability by creating and deleting a marker file
				FileEntry probe = new FileEntry(path, ".probe");
				if (probe.exists())
				{
					if (!dir.canWrite())
						host.setReadOnly(true);
					else
						host.setReadOnly(false);
				} else
				{
					boolean ok = probe.createNewFile();
					if (ok)
						probe.delete();
					host.setReadOnly(!ok);
				}
			} else
				host.setReadOnly(!dir.canWrite());
			publishProgress(new Integer[] { -2, 0, 0 });
			flist = dir.listFiles();
		} catch (OutOfMemoryError e)
		{
			reportError(app.getString(R.string.error_out_of_memory));
			return (0);
		}

		// A cancel or a null listing ends with 0 and no items.
		if (isCancelled())
			return (0);
		if (flist == null)
			return (0);

		// filenum counts every entry seen, hidden ones included, while readable counts those that
		// pass the hidden and readable checks. Example: for entries .a, b, c with hidden files off
		// and all readable, b publishes {2, 1, 3} and c publishes {3, 2, 3}.
		int filenum = 0, readable = 0;
		int sfilenum = flist.length;
		Vector<FileItem> vector = new Vector<FileItem>();
		for (FileEntry fle : flist)
		{
			// A cancel inside the loop returns null rather than 0.
			if (isCancelled())
				return (null);
			filenum++;
			if (!showHidden && fle.isHidden())
				continue;
			// With requireReadable false, every visible entry is taken without calling canRead.
			if (!requireReadable || fle.canRead())
			{
				readable++;
				publishProgress(new Integer[] { filenum, readable, sfilenum });
				int iconres = IconResolver.getIcon(fle, app);
				int deficonres = ResourceIds.getIcon(
						ItemType.AXTI_DEFAULT, app.getSettings().getIconTheme());
				FileItem item = new FileItem(fle, iconres);
				// readable was already counted, so a nameless entry still shows up in the progress
				// numbers but not in the list.
				if (item.getName() == null || item.getName().length() == 0)
					continue;
				// Marks items whose resolved icon differs from the default icon of the current
				// theme.
				if (iconres != deficonres)
					item.setCustomIcon(true);
				if (DateFormatter.isSdcardPath(fle.getPath()))
					item.setDescription(app.getString(R.string.sdcard));
				String ext = DateFormatter.getExtension(fle.getPath());
				item.setExtension(ext);
				DateFormatter.applyDetails(item, ext, app.getCurrentActivity());
				vector.add(item);
			}
		}
		FileItem items_to_sort[] = new FileItem[vector.size()];
		vector.toArray(items_to_sort);
		Arrays.sort(items_to_sort, new ItemComparator(sortKey, sortDescending));
		this.items = items_to_sort;
		// Saving the directory's modification time lets needsRescan skip the next scan while that
		// time stays the same.
		host.setTimestamp(new FileEntry(path, "").lastModified());
		return (items.length);
	}

	// Untyped callbacks from AppTask forward to the typed handlers
	@Override
	public Object doInBackground(Object... args)
	{
		return runInBackground((Void[]) args);
	}

	@Override
	@SuppressWarnings("boxing")
	public void onPreExecute()
	{
		// Loading is always flagged, but onPathLoading is sent only for a host with no items,
		// using the path re-read from the host.
		host.setLoading(true);
		if (host.getItemCount() == 0)
		{
			ListingListener listener = getListener();
			if (listener != null)
			{
				path = host.getPath();
				listener.onPathLoading(path);
			}
		}
	}

	public void showProgress(Integer... args)
	{
		ListingListener listener = getListener();
		if (listener == null || args == null)
			return;
		if (args[0] == -1)
		{
			listener.onPathLoading(path);
		} else if (args[0] == -2)
		{
			AndroXplorerHomeActivity activity = ((AndroXplorerHomeActivity) app
					.getCurrentActivity());
			if (activity != null)
				activity.refreshPane(app.getFileManager().getActivePane());
		}
		// Every progress array, stage markers included, is also forwarded as ints to
		// onItemsChanged.
		int size = args.length;
		int[] params = new int[size];
		for (int i = 0; i < size; i++)
			params[i] = args[i];
		listener.onItemsChanged(path, params);
	}

	@Override
	public void onProgressUpdate(Object... args)
	{
		showProgress((Integer[]) args);
	}

	@SuppressWarnings("boxing")
	public void onResult(Integer b)
	{
		host.setLoading(false);
		host.setItems(items);
		ListingListener listener = getListener();
		if (listener != null)
		{
			if (shouldNotify)
			{
				host.setShowHidden(app.getSettings().isShowHidden());
				host.setIconTheme(app.getSettings().getIconTheme());
			}
			// When the cache was reused, b is the host's own count returned by runInBackground.
			listener.onFolderLoaded(path, b, shouldNotify);
		}
	}

	@Override
	public void onPostExecute(Object result)
	{
		onResult((Integer) result);
	}

	@Override
	@SuppressWarnings("boxing")
	public void onCancelled()
	{
		host.setLoading(false);
		ListingListener listener = getListener();
		if (listener != null)
			listener.onFolderUnloaded(path);
	}

	/**
	 * Returns false only when the host was loaded before, holds items, and its saved timestamp
	 * equals the directory's nonzero modification time, with matching show-hidden and icon-theme
	 * settings. In that case the cached items are re-sorted with the current sort settings, so a
	 * changed sort order takes effect without a rescan. A zero time on either side forces a
	 * rescan. A missing directory is replaced by the nearest existing path; the host is rekeyed,
	 * re-registered in EntryCache and made the file manager's current path, and the scan continues
	 * there.
	 */
	public boolean needsRescan()
	{
		boolean dirty = true;
		showHidden = app.getSettings().isShowHidden();
		int mode = app.getFileManager().getActivePane();
		sortKey = app.getSettings().getSortMode(mode);
		sortDescending = app.getSettings().isSortDescending(mode);
		FileEntry fs_dir = new FileEntry(path, "");
		if (!fs_dir.exists())
		{
			path = PathResolver.nearestExisting(path);
			host.setKey(PathKey.fromPath(path));
			host.setPath(path);
			EntryCache.add(host, host.getKey());
			app.getFileManager().setCurrentPath(path);
			app.getFileManager().update();
		} else if (host.getLoadState() != 0)
		{
			int st_r = host.getItemCount();
			if (st_r != 0)
			{
				long stamp = fs_dir.lastModified();
				long stamp_r = host.getTimestamp();
				if (stamp != 0 && stamp_r != 0 && stamp == stamp_r
						&& host.isShowHidden() == app.getSettings().isShowHidden()
						&& host.getIconTheme().equals(app.getSettings().getIconTheme()))
				{
					// Only a positive count re-sorts. Otherwise items stays null and onResult
					// passes null to the host.
					if (st_r > 0)
					{
						items = host.getItems();
						ItemComparator comparator = new ItemComparator(
								sortKey, sortDescending);
						Arrays.sort(items, comparator);
					}
					shouldNotify = false;
					dirty = false;
				}
			}
		}
		return (dirty);
	}
}
