package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.filelist.FolderOperations;

/**
 * Creates a new archive of the given name in the folder of the page, holding the items checked
 * there, with or without a password.
 */
public class AXProgressArchiveCreateNew extends ProgressCompress {

	/**
	 * null means an archive without a password.
	 */
	private String password = null;

	public AXProgressArchiveCreateNew(AndroXplorerApp app, FolderOperations provider) {
		super(app, provider);
		// The archive is written into the page's own folder.
		destination = source;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	protected void doInBackground() {
		List<File> roots = new ArrayList<File>();
		for (ListItem item : items)
			roots.add(new File(item.getPath()));
		// params[0] is the archive's file name and must be set before the task runs.
		createArchive(new File(destination, params[0]), roots, password);
	}
}
