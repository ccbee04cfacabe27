package net.renvivel.androxplorerpro.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * Computes folder sizes and counts in the background and keeps them in DirectoryCacheRegistry.
 * The mode is a set of bits: MODE_SUBFOLDERS also stores an entry for each direct sub folder,
 * MODE_RECURSIVE counts the whole tree below a folder instead of its direct children only.
 */
public class AXDirectoryCacheService extends Service {
	public static final int MODE_SUBFOLDERS = 1;
	public static final int MODE_RECURSIVE = 2;
	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_FORCE = "force";
	public static final String EXTRA_EXCLUDE = "exclude";
	public static final String EXTRA_MODE = "mode";

	/**
	 * Counts scans in progress; several can run at once, since each start gets its own thread.
	 */
	private static final AtomicInteger running = new AtomicInteger();

	public static boolean isRunning() {
		return running.get() > 0;
	}

	/**
	 * Asks for the folder's entries to be computed. Without force a folder that already has an
	 * entry is left as it is; exclude is a folder left out of the counts ("" for none).
	 */
	public static void requestUpdate(Activity activity, boolean force, String path, String exclude, int mode) {
		if (activity == null)
			return;
		Intent intent = new Intent(activity, AXDirectoryCacheService.class);
		intent.putExtra(EXTRA_PATH, path);
		intent.putExtra(EXTRA_FORCE, force);
		intent.putExtra(EXTRA_EXCLUDE, exclude);
		intent.putExtra(EXTRA_MODE, mode);
		activity.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		final String path = intent.getStringExtra(EXTRA_PATH);
		// A missing force extra counts as forced.
		final boolean force = intent.getBooleanExtra(EXTRA_FORCE, true);
		final String exclude = intent.getStringExtra(EXTRA_EXCLUDE);
		final int mode = intent.getIntExtra(EXTRA_MODE, 0);
		// Raised before the thread starts and lowered in finally, so isRunning stays true until
		// the scan ends, even if it throws.
		running.incrementAndGet();
		new Thread(new Runnable() {
			public void run() {
				try {
					scan(path, force, exclude, mode);
					// the home list shows folder sizes
					AXAppsCacheService.reloadPage((AndroXplorerApp) getApplication(), Constants.HOME_PATH);
				} finally {
					running.decrementAndGet();
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	/** Computes and stores the entry of path (and of its sub folders with MODE_SUBFOLDERS). */
	public static DirectoryCacheEntry scan(String path, boolean force, String exclude, int mode) {
		long key = PathKey.fromPath(path);
		// -1 accepts any stored entry, whatever its timestamp.
		DirectoryCacheEntry entry = DirectoryCacheRegistry.get(key, -1L);
		if (entry != null && !force)
			return entry;
		File folder = new File(path);
		// A missing path or a plain file yields null and stores nothing.
		if (!folder.isDirectory())
			return null;
		entry = new DirectoryCacheEntry();
		// The parent link is set only when the folder above already has an entry;
		// DirectoryCacheEntry.update walks these links.
		if (folder.getParent() != null)
			entry.parent = DirectoryCacheRegistry.get(PathKey.fromPath(folder.getParent()), -1L);
		count(folder, exclude, (mode & MODE_RECURSIVE) != 0, entry, true);
		entry.timestamp = Clock.currentTime();
		// Stored before the sub folders are scanned, so each sub folder's parent link finds this
		// new entry.
		DirectoryCacheRegistry.put(key, entry);
		if ((mode & MODE_SUBFOLDERS) != 0) {
			File[] children = folder.listFiles();
			// Sub folders are always recomputed and get MODE_RECURSIVE only, so MODE_SUBFOLDERS
			// reaches one level down.
			if (children != null)
				for (int i = 0; i < children.length; i++)
					if (children[i].isDirectory() && !isExcluded(children[i], exclude))
						scan(children[i].getPath(), true, exclude, mode & MODE_RECURSIVE);
		}
		return entry;
	}

	private static boolean isExcluded(File file, String exclude) {
		// Exact path match only; a null or empty exclude leaves nothing out.
		return exclude != null && exclude.length() > 0 && file.getPath().equals(exclude);
	}

	// adds the folder's files and sub folders to the entry; symbolic links are not followed
	private static void count(File folder, String exclude, boolean recursive, DirectoryCacheEntry entry, boolean top) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		// itemCount counts every direct child, the excluded one too; the other counts skip it.
		if (top)
			entry.itemCount = children.length;
		for (int i = 0; i < children.length; i++) {
			File child = children[i];
			if (isExcluded(child, exclude))
				continue;
			// With recursion this is the newest time across the whole counted tree, not just
			// direct children.
			if (child.lastModified() > entry.lastModified)
				entry.lastModified = child.lastModified();
			if (child.isDirectory()) {
				entry.directoryCount++;
				// Linked folders are counted but not entered, which also keeps link loops from
				// recursing forever.
				if (recursive && !isLink(child))
					count(child, exclude, true, entry, false);
			} else {
				entry.fileCount++;
				entry.totalSize += child.length();
			}
		}
	}

	private static boolean isLink(File file) {
		return java.nio.file.Files.isSymbolicLink(file.toPath());
	}
}
