/*
 * Renames the first checked item of an archive-backed listing and saves the archive database. The
 * item index is taken at construction. renameEntry runs in the background: it writes the new name,
 * stamps the modification and access times, replaces the list item with a rebuilt one marked
 * changed, and saves the database. On success, refreshAfterSave ends the edit on the home activity
 * and reports a path change to the listing listener. Cancelling only ends the edit.
 */
package net.renvivel.androxplorerpro.tasks;

import java.util.Date;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archive.ArchiveFile;
import net.renvivel.androxplorerpro.archive.ArchiveFolder;
import net.renvivel.androxplorerpro.archive.ArchiveMetadata;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.filelist.ArchiveEntryItem;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.icons.IconResolver;

/**
 * Asynchronous task used to rename the selected entry of the current listing.
 * 
 * 
 */
public class SaveEntryTask extends AppTask {
	private ItemProvider listingState;
	/**
	 * Fixed at construction, so check changes made while the task runs do not change which item is
	 * renamed.
	 */
	private int index;

	/**
	 * Constructor of SaveEntryTask.
	 * 
	 * @param app
	 *            AndroXplorerApp Execution environment component.
	 * @param listingState
	 *            ItemProvider Current Listing state.
	 */
	public SaveEntryTask(final AndroXplorerApp app,
			final ItemProvider listingState) {
		super(app);
		this.listingState = listingState;
		this.index = this.listingState.getFirstCheckedIndex();
	}

	/**
	 * Rename an entry.
	 * 
	 * @param names
	 *            String String array containing new item name.
	 * @return Boolean True if entry is renamed, false otherwise.
	 */
	public Boolean renameEntry(final String... names) {
		// Only the first string is used as the new name.
		final String name = names[0];
		final ListItem entryItem = this.listingState.getItem(this.index);
		if (entryItem == null)
			return false;

		// Expects the provider's items to be ArchiveEntryItem instances.
		final ArchiveEntryItem archiveEntryItem = (ArchiveEntryItem) entryItem;
		final ArchiveNode item = archiveEntryItem.getEntry();
		// Folders keep their name in the "Title" field, and every other node keeps it in the
		// "Name" property.
		if (item instanceof ArchiveFolder) {
			final ArchiveFolder folder = (ArchiveFolder) item;
			folder.setField("Title", name);
		} else
			item.setProperty("Name", name);

		// Expects each node to have a "Times" child of type ArchiveMetadata; both dates get the
		// same instant.
		final ArchiveMetadata times = (ArchiveMetadata) item.getChild("Times");

		final Date now = new Date();

		times.setDate("LastModificationTime", now);
		times.setDate("LastAccessTime", now);

		final boolean encrypted = item instanceof ArchiveFile ? ((ArchiveFile) item)
				.isEncrypted() : false;
		// Archive files get an icon resolved from their encryption flag, and all other nodes get
		// the fixed pass-entry drawable.
		final int iconId = item instanceof ArchiveFile ? IconResolver
				.forEntry(encrypted, this.app) : R.drawable.ic_pass_entry;

		// A new list item replaces the old one at the same index, marked as changed.
		final ArchiveEntryItem newItem = new ArchiveEntryItem(item, iconId);
		newItem.setChanged(true);
		this.listingState.setItem(this.index, newItem);

		// A timestamp of -1 marks the cached listing as changed.
		this.listingState.setTimestamp(-1L);
		// If the save throws, the method returns false, but the renamed item stays in the
		// provider.
		try {
			((DbLoadable) this.listingState).getDatabase().save();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public Object doInBackground(final Object... names) {
		return this.renameEntry((String[]) names);
	}

	@Override
	public void onPreExecute() {
	}

	public void refreshAfterSave(final Boolean result) {
		// On false nothing happens here, so the edit state is not finished.
		if (result) {
			final AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app
					.getCurrentActivity();
			if (homeActivity != null) {
				homeActivity.finishEdit();
				final ListingListener fileBrowser = homeActivity
						.getListingListener();
				if (fileBrowser != null)
					fileBrowser.onPathChanged(this.listingState.getPath());
			}
		}
	}

	@Override
	public void onPostExecute(final Object result) {
		this.refreshAfterSave((Boolean) result);
	}

	public void updateProgressVoid(final Void... progress) {
	}

	@Override
	public void onCancelled() {
		final AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app
				.getCurrentActivity();
		if (homeActivity != null)
			homeActivity.finishEdit();

	}

	@Override
	public void onProgressUpdate(final Object... values) {
		// Forwards to updateProgressVoid, which does nothing.
		this.updateProgressVoid((Void[]) values);
	}
}
