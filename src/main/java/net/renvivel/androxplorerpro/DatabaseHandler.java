package net.renvivel.androxplorerpro;

import java.io.IOException;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.db.exceptions.DatabaseException;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.security.KeyEntry;
import net.renvivel.androxplorerpro.security.KeyStore;

/**
 * The pane controller with the password databases: opens one in a pane, changes its master key.
 */
public class DatabaseHandler extends FileManager {

	public DatabaseHandler(AndroXplorerApp app) {
		super(app);
	}

	/**
	 * Shows the database at path in the pane: a new page holding the credentials lists its top
	 * group. The key file ("" for none) becomes the active key the database is decrypted with.
	 */
	public void openDatabase(String path, String password, String keyFile, int pane) {
		// Database.open takes the key file from the active KeyStore entry, not from its arguments,
		// so the entry is set before the load starts. With no key file, the entry is cleared.
		KeyStore.setActive((keyFile.length() > 0) ? new KeyEntry(keyFile) : null);
		DbLoadable page = new DbLoadable(path, password, keyFile);
		setPage(pane, page);
		page.startTask(app, false);
	}

	/**
	 * Gives the database open in the pane a new master key (a password, a key file or both) and
	 * saves it. The pane then holds a page with the new credentials, to be opened again.
	 */
	public void updateDatabase(String filePath, String masterPassword, String keyfileName, int pane) {
		ItemProvider provider = getProvider(pane);
		// Does nothing while the pane shows no database page, or while that page has no database
		// yet.
		if (!(provider instanceof DbLoadable) || ((DbLoadable) provider).getDatabase() == null)
			return;
		Database database = ((DbLoadable) provider).getDatabase();
		String error;
		try {
			database.setMasterKey(masterPassword, keyfileName);
			database.save();
			// setPage starts no load, and the active KeyStore entry is left as it was. The new
			// page only carries the new credentials.
			setPage(pane, new DbLoadable(filePath, masterPassword, keyfileName));
			return;
		} catch (IOException e) {
			error = app.getString(R.string.exception_io) + " : " + e.getMessage();
		} catch (DatabaseException e) {
			error = app.getString(R.string.exception_AXPW_DB) + " : " + e.getMessage();
		}
		// On failure the pane keeps its current page and the message is shown instead.
		Notifier.from(app.getCurrentActivity()).show(error, 0);
	}
}
