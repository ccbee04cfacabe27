package net.renvivel.androxplorerpro.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import android.widget.Toast;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.shell.RootShell;
import net.renvivel.androxplorerbase.shell.ShellException;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.DirectoryEntry;
import net.renvivel.androxplorerpro.services.AXDirectoryCacheService;
import net.renvivel.androxplorerpro.services.DirectoryCacheEntry;
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;
import net.renvivel.androxplorerpro.ui.PathUtils;

/**
 * Creates a directory named by the caller inside the pane's current directory through the root
 * shell, then adds the new entry to the pane and the directory cache.
 */
public class CreateFolderTask extends AppTask {
	
	private ItemProvider mPane;
	private String mCurrentPath;
	

	public CreateFolderTask(AndroXplorerApp app, ItemProvider pane) {
		super(app);
		mPane = pane;
		// The path is captured at construction, so findRootChild works on the directory shown when
		// the task was created, even if the pane has moved on.
		mCurrentPath = mPane.getPath();
	}

	@Override
	public void onCancelled() {

	}

	/**
	 * Walks up from mCurrentPath and returns the ancestor whose parent equals
	 * DateFormatter.ROOT_PATH. With ROOT_PATH "/", "/sdcard/a/b" yields "/sdcard". If ROOT_PATH is
	 * never met, the topmost path is returned.
	 */
	private String findRootChild() {
		String path;
		File file = new File(mCurrentPath);
		File parent = file.getParentFile();
		if (parent == null) {
			// If there is no parent, file is the root directory.
			path = mCurrentPath;
		} else {
			// Else, find parent that is a direct subdir of ROOT.
			path = mCurrentPath;
			while (parent != null) {
				if (parent.getPath().equals(DateFormatter.ROOT_PATH))
					break;
				file = parent;
				parent = file.getParentFile();
				path = file.getPath();
			}
		}
		return path;
	}
	
	/**
	 * params[0] must hold the new folder's name. Returns false when a shell call fails or when the
	 * ls line cannot be parsed into a valid entry.
	 */
	public Boolean createFolder(String... params) {
		// name of directory to create
		String name = params[0];
		// construct a new FileEntry to get a proper path
		FileEntry file = new FileEntry(mPane.getPath(), name);
		String cpath = PathUtils.getCanonicalPath(file.getPath());
		// When canonicalizing changes more than letter case, for example a name containing "..",
		// the entry is rebuilt from the canonical path so that mkdir, ls and the cache all use the
		// resolved location.
		if (cpath.compareToIgnoreCase(file.getPath()) != 0) {
			file = new FileEntry(cpath, "");
		}
		String path = file.getPath();
		// Shell command that creates the directory
		String mkdirCommand = "";
		// check if we have a busybox installation
		if (RootShell.hasBusybox()) {
			// Use busybox version of mkdir to be able to set the directories
			// permissions.
			mkdirCommand = mkdirCommand + "busybox ";
		}
		// now add the required parameters to the mkdir command
		mkdirCommand = mkdirCommand + "mkdir " + DateFormatter.quote(path) + "\n";
		// try to create a directory on the system with a shell command
		try {
			RootShell.exec(mkdirCommand);
			RootShell.hasBusybox();
			String statCmd = "" + "ls -l -d ";
			statCmd = statCmd + DateFormatter.quote(path);
			String tmp = "";
			// Only the last output line is kept. With -d, ls prints a single line for the
			// directory itself. If ls prints nothing, tmp stays empty.
			Iterator<String> lsOut = RootShell.exec(statCmd).iterator();
			while (lsOut.hasNext()) {
				tmp = lsOut.next();
			}

			int icon = IconResolver.getIcon(file, app);
			DirectoryEntry tempItem = new DirectoryEntry(tmp, mPane, icon);
			// The entry is invalid when the ls line could not be parsed, for example when mkdir
			// failed and ls printed an error or nothing.
			if (tempItem.isValid() == false) {
				String lmsg = app.getString(R.string.process_cant_create_folder);
				Notifier toast = Notifier.from(app.getCurrentActivity());
				toast.show(lmsg, Toast.LENGTH_SHORT);
				return false;
			}
			mPane.setInsertMode(1);
			// The display name is set to what the caller passed, not the name parsed from ls.
			tempItem.setName(name);
			mPane.addSorted(tempItem, app, app.getFileManager().getActivePane());
			long uid = PathKey.fromPath(mPane.getPath());
			mPane.setSelectedUid(-1L);
			// The parent's cache entry is updated only if one exists. dce may therefore be null
			// when it is passed to add below.
			DirectoryCacheEntry dce = DirectoryCacheRegistry.get(uid, -1L);
			if (dce != null) {
				dce.itemCount = mPane.getItemCount();
				dce.directoryCount = mPane.getDirectoryCount();
				dce.fileCount = mPane.getFileCount();
				long totalBytes = mPane.getTotalSize();
				// keep the larger total byte count
				if (totalBytes > dce.totalSize) {
					dce.totalSize = totalBytes;
				}
				// set the number of sub directories to one
				dce.update(1, 0L);
				// store the modified cacheEntry back into the cache
				DirectoryCacheRegistry.put(uid, dce);
			}
			// register a cache entry for the new directory
			uid = PathKey.fromPath(tempItem.getPath());
			// The new directory starts with zero size and zero counts and is linked to the
			// parent's entry, which may be null.
			DirectoryCacheRegistry.add(uid, 0L, tempItem.getLastModified(), 0, 0, 0L, dce);
			mPane.updateItem(app.getFileManager().getActivePane(), tempItem);
			return true;
		} catch (IOException e) {
			reportError(app.getString(R.string.process_cant_create_folder));
			return false;
		} catch (InterruptedException e) {
			// Restore the interrupt flag so code further up can still see the interruption.
			Thread.currentThread().interrupt();
			reportError(app.getString(R.string.process_cant_create_folder));
			return false;
		} catch (ShellException e) {
			reportError(app.getString(R.string.process_cant_create_folder));
			return false;
		}
	}


	@Override
	public Object doInBackground(Object... params) {
		return createFolder((String[]) params);
	}


	@Override
	public void onPostExecute(Object result) {
		finishCreate((Boolean) result);
	}

	public void finishCreate(Boolean result) {
		// The Boolean is auto-unboxed here. createFolder only returns true or false, never null.
		if (result) {
			AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app.getCurrentActivity();
			if (act != null) {
				ListingListener listingListener = act.getListingListener();
				if (listingListener != null) {
					listingListener.onPathChanged(mPane.getPath());
					// refresh the directory cache for the top-level folder
					AXDirectoryCacheService.requestUpdate(app.getCurrentActivity(), true, findRootChild(), "", 0);
				}
			}
		}
	}
	
	@Override
	public void onPreExecute() {
	}

	public void updateProgress(Void... values) {
	}

	@Override
	public void onProgressUpdate(Object... values) {
		updateProgress((Void[]) values);
	}

}
