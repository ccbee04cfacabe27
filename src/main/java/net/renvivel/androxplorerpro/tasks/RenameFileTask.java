package net.renvivel.androxplorerpro.tasks;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.media.MediaNotifier;
import net.renvivel.androxplorerpro.services.AXMediaScanService;
import net.renvivel.androxplorerpro.services.CacheManager;
import net.renvivel.androxplorerpro.services.MediaService;
import net.renvivel.androxplorerpro.ui.PathUtils;

/**
 * Renames the first checked item of a pane. execute() takes the new name as the first element of a
 * String[]; the result is Boolean.
 */
public class RenameFileTask extends AppTask {
	
	private ItemProvider mPane;
	private int mPos;

	public RenameFileTask(AndroXplorerApp app, ItemProvider pane) {
		super(app);
		mPane = pane;
		// The index is taken at construction; if the pane's items change before the task runs,
		// whatever item sits at this index is renamed.
		mPos = mPane.getFirstCheckedIndex();
	}

	
	@Override
	public void onPreExecute() {
	}
	
	public Boolean renameFile(String... params) {
		// new name for the file
		String newName = params[0];
		
		// first check if we are working on a valid list item
		ListItem item = mPane.getItem(mPos);
		if (item == null)
			return false;

		// construct an entry for the original file
		FileEntry fileOriginalEntry = new FileEntry(item.getPath());
		// if the old name is cached in the EntryCache we need to remove it too
		if (fileOriginalEntry.isCached()) {
			// The cache entry is removed before the same-name check, so even a rename to the same
			// name drops it.
			EntryCache.remove(PathKey.fromPath(item.getPath()));
		}
		
		// check for name change, see if new name same as old
		if (newName.compareTo(item.getName()) == 0) {
			return false;
		}

		// construct a new FileEntry to get a proper path
		FileEntry fileNewEntry = new FileEntry(mPane.getPath(), newName);
		String cpath = PathUtils.getCanonicalPath(fileNewEntry.getPath());
		// When the name resolves elsewhere, the canonical path replaces the built one. For
		// example, pane "/sdcard/a" with name "../b" gives "/sdcard/b".
		if (cpath.compareToIgnoreCase(fileNewEntry.getPath()) != 0) {
			fileNewEntry = new FileEntry(cpath, "");
		}
		
		// The return value is not used; success is judged by whether the new entry exists.
		fileOriginalEntry.renameTo(fileNewEntry);
		// check that the renamed file exists
		if (fileNewEntry.exists()) {
			// construct a list item from the new file as soon as possible so we can show the change to the user
			int icon = IconResolver.getIcon(fileNewEntry, app);
			int defaultIcon = ResourceIds.getIcon(ItemType.AXTI_DEFAULT, app.getSettings().getIconTheme());
			FileItem fi = new FileItem(fileNewEntry, icon);
			// The custom flag is set only when the resolver gave something other than the theme's
			// default icon.
			if (icon != defaultIcon) {
				fi.setCustomIcon(true);
			}
			String mimeTypeName = ArchiveUtils.getMimeType(fileNewEntry.getPath());
			fi.setMimeType(mimeTypeName);
			DateFormatter.applyDetails(fi, mimeTypeName, app.getCurrentActivity());
			// the file that was renamed was tagged as a media file, preserve tag and update db
			if (item.isMedia() && fi.isMedia()) {
				// The new media uid is derived from the new path.
				long mediaUid = PathKey.fromPath(fi.getPath());
				MediaService ms = CacheManager.getMediaService();
				if (ms != null) {
					if (ms.contains(item.getMediaId(), item.getPath())) {
						ms.updateUid(item.getMediaId(), mediaUid, fi.getPath());
					}
				}
				// tag the file as a multimedia
				fi.setMediaUid(mediaUid);
				fi.setMimeType(item.getMimeType());
			}
			// replace the renamed item in the pane
			mPane.setItem(mPos, fi);
			// -1 clears the pane's selection.
			mPane.setSelectedUid(-1L);
			// check if the renamed file is a media file
			if (ArchiveUtils.isMediaFile(fileNewEntry.getPath())) {
				// queue the file for a media scan
				if ( (fileNewEntry.exists()) && (!fileNewEntry.isHidden()) ) {
						AXMediaScanService.enqueue(fileNewEntry, mimeTypeName);
					    AXMediaScanService.start(app.getCurrentActivity());
				}
				MediaNotifier.notifyChanged(app.getCurrentActivity());						
			}				
			return true;
		} else {
			return false;
		}
	}
	
	
	@Override
	public Object doInBackground(Object... params) {
		return renameFile((String[]) params);
	}
	
	public void finishRename(Boolean success) {
		if (success) {
			// This assumes the current activity is the home activity; null means there is none.
			AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app.getCurrentActivity();
			if (act != null) {
				act.refreshPanels();
				ListingListener listingListener = act.getListingListener();
				if (listingListener != null) {
					listingListener.onPathChanged(mPane.getPath());
				}
			}
		}
	}
	
	
	@Override
	public void onPostExecute(Object result) {
		finishRename((Boolean) result);
	}

	public void updateProgress(Void... values) {
	}

	@Override
	public void onProgressUpdate(Object... values) {
		updateProgress((Void[]) values);
	}

	@Override
	public void onCancelled() {
		// Panels are refreshed on cancel too, since the pane may already have been changed.
		AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app.getCurrentActivity();
		if (act != null) {
			act.refreshPanels();
		}
	}

}
