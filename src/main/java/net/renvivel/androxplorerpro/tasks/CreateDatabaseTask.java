/*
 * Creates a new, empty password database file in the folder that was current when the task was
 * built, then has the current activity's listing reload that folder. The name gets the database
 * extension unless it already has a kdbx one, and the database's top group takes the name without
 * the extension. On an IO or database failure, a short message is shown and the task returns
 * false, so nothing is reloaded.
 */
package net.renvivel.androxplorerpro.tasks;

import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;
import net.renvivel.androxplorerpro.db.exceptions.DatabaseException;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * Creates an empty password database (KDBX) in the current folder, with a master password, a key
 * file or both.
 */
public class CreateDatabaseTask extends AppTask<Void, Integer, Boolean> {
	private ArchiveProgressListener listener;
	private String fileName;
	private String keyFilePath;
	private String masterPassword;
	private String folder;

	public CreateDatabaseTask(AndroXplorerApp app, ArchiveProgressListener listener, String fileName,
			String keyFilePath, String masterPassword) {
		super(app);
		this.listener = listener;
		this.fileName = fileName;
		this.keyFilePath = keyFilePath;
		this.masterPassword = masterPassword;
		// Captured here, not in doInBackground, so the file goes into and the refresh targets the
		// folder shown when the task was created, even if the user navigates away first.
		this.folder = app.getFileManager().getCurrentPath();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// getDatabaseType gives 0 only for a kdbx extension: "vault" gets the extension appended,
		// while "vault.kdbx" stays as is.
		if (ArchiveUtils.getDatabaseType(fileName) != 0)
			fileName += Constants.DATABASE_EXTENSION;
		File file = new File(folder, fileName);
		listener.onStart(1, 0);
		Database database = new Database();
		// the top group is named after the file
		database.create(file.getPath(), fileName.substring(0, fileName.length() - Constants.DATABASE_EXTENSION.length()));
		String error;
		try {
			database.setMasterKey(masterPassword, keyFilePath);
			database.save();
			// Runs only after save returned, so the length reported is that of the written file.
			listener.onEntry(0, file.length(), file.getPath());
			return true;
		} catch (IOException e) {
			error = app.getString(R.string.exception_io) + " : " + e.getMessage();
		} catch (DatabaseException e) {
			error = app.getString(R.string.exception_AXPW_DB) + " : " + e.getMessage();
		}
		Notifier.from(app.getCurrentActivity()).show(error, Toast.LENGTH_SHORT);
		return false;
	}

	/** The new file is listed when the folder is loaded again. */
	@Override
	protected void onPostExecute(Boolean result) {
		ListingListener listener = getListener();
		// result is false after any caught failure; a null listener means no activity is showing,
		// and then no refresh is requested.
		if (result && listener != null)
			listener.onPathChanged(folder);
	}
}
