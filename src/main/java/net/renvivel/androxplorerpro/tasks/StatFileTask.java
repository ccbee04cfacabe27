/*
 * Runs a caller-supplied shell command on the pane's first checked item, then lists that item
 * again with ls. The last line of that listing is parsed into a DirectoryEntry, which gets the
 * original name, mime details and icon. If it is a link, the link is resolved, and the entry then
 * replaces the item in the active pane. finishStat then notifies the listing listener and
 * refreshes the panels, but only after success.
 */
package net.renvivel.androxplorerpro.tasks;

import java.io.IOException;
import java.util.Iterator;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.shell.RootShell;
import net.renvivel.androxplorerbase.shell.ShellException;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.icons.ItemType;
import net.renvivel.androxplorerpro.icons.ResourceIds;
import net.renvivel.androxplorerpro.filelist.DirectoryEntry;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

public class StatFileTask extends AppTask {

	private ItemProvider mPane;
	
	
	
	public StatFileTask(AndroXplorerApp app, ItemProvider pane) {
		super(app);
		mPane = pane;
	}

	@Override
	public void onCancelled() {

	}

	public Boolean statFile (String... params) {
		// params[0] is executed exactly as given; building the command is the caller's job.
		String command = params[0];
		// get the current position in list
		int pos = mPane.getFirstCheckedIndex();
		// request the item for the selected position
		ListItem item = mPane.getItem(pos);
		// With no checked item the command is never run and the task reports failure.
		if (item == null)
			return false;
		// run the given command, then list the item again
		try {
			RootShell.exec(command);
			// Directories get -d, so ls describes the directory entry itself rather than listing
			// its contents.
			String statCmd = "" + "ls -l ";
			if (item.isDirectory())
				statCmd = statCmd + "-d ";
			statCmd = statCmd + DateFormatter.quote(item.getPath());
			String tmp = "";
			Iterator<String> lsOut = RootShell.exec(statCmd).iterator();
			// Only the last output line is kept; with no output, tmp stays "" and that empty line
			// is what DirectoryEntry parses.
			while (lsOut.hasNext()) {
				tmp = lsOut.next();
			}
			DirectoryEntry tempItem = null;
			// The icon comes from the original path and directory flag, not from the fresh
			// listing.
			int icon = IconResolver.getIconForPath(item.getPath(), item.isDirectory(), app);
			// parse the output into a temporary DirectoryEntry
			tempItem = new DirectoryEntry(tmp, mPane, icon);
			// resolve the media type of the item
			String mimeTypeName = ArchiveUtils.getMimeType(item.getPath());
			tempItem.setMimeType(mimeTypeName);
			int defaultIcon = ResourceIds.getIcon(ItemType.AXTI_DEFAULT, app.getSettings().getIconTheme());
			// The custom-icon flag is set only when the resolved icon differs from the theme's
			// default icon.
			if (icon != defaultIcon) {
				tempItem.setCustomIcon(true);
			}
			DateFormatter.applyDetails(tempItem, mimeTypeName, app.getCurrentActivity());
			// keep the name of the original item
			tempItem.setName(item.getName());
			// replace item only when found a link
			if (tempItem.getLinkTarget().length() > 0)
				mPane.resolveLink(tempItem, true);
			// replace the current item with the new one
			mPane.updateItem(app.getFileManager().getActivePane(), tempItem);
			return true;
		} catch (IOException e) {
			// A failure in either shell call returns false, so finishStat skips every UI refresh.
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (ShellException e) {
			return false;
		}
	}

	@Override
	public Object doInBackground(Object... params) {
		return statFile((String[]) params);
	}


	@Override
	public void onPostExecute(Object result) {
		finishStat((Boolean) result);
	}

	public void finishStat(Boolean success) {
		if (success) {
			AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app.getCurrentActivity();
			if (act != null) {
				ListingListener listingListener = act.getListingListener();
				// Both the listener notification and the panel refresh depend on a listener being
				// present.
				if (listingListener != null) {
					listingListener.onPathChanged(mPane.getPath());
					act.refreshPanels();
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
