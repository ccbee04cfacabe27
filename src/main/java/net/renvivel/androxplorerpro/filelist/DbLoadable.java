package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.archive.Database;
import net.renvivel.androxplorerpro.archive.DbInfo;
import net.renvivel.androxplorerpro.tasks.DatabaseLoadTask;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * The page of an opened password database: it lists one group (the top group first), enters a
 * group and goes back to the group that holds it. Its path is the database file.
 */
public class DbLoadable extends AbstractFileList {
	private String password;
	private String keyFile;
	/** The names of the entered groups, "" at the top group, "/Internet" inside its group "Internet". */
	private String groupPath = "";
	private Database database;
	private DbInfo dbInfo;
	private ArchiveNode root;

	public DbLoadable(String dbPath, String password, String keyFile) {
		super(dbPath);
		this.password = password;
		this.keyFile = keyFile;
	}

	/** Lists the current group, opening the database first when it is not open yet. */
	@Override
	public boolean startTask(AppContext aContext, boolean aSkipCheck) {
		// A new task on each call, also when a group is entered or left.
		new DatabaseLoadTask((AndroXplorerApp) aContext, this).execute(new Void[0]);
		return true;
	}

	/** Takes the database the task opened, and the items it listed. */
	public void setItems(ListItem[] aItems, DatabaseLoadTask task) {
		// The database, its top elements and the listed group are all replaced by the task's.
		database = task.database;
		dbInfo = task.info;
		root = task.root;
		setItems(aItems);
	}

	/** Enters the group at position. */
	public void openEntry(int position, AndroXplorerApp app) {
		// The item must be an ArchiveEntryItem; the cast fails on anything else.
		root = ((ArchiveEntryItem) getItem(position)).getEntry();
		// root and groupPath change together: "" becomes "/Internet", then "/Internet/Mail".
		groupPath = groupPath + "/" + root.getString("Name");
		startTask(app, false);
	}

	/** Goes back to the group that holds the current one; false at the top group. */
	public boolean openParent(AndroXplorerApp app) {
		// An empty groupPath marks the top group, so root.parent is only followed below it.
		if (groupPath.length() == 0)
			return false;
		root = root.parent;
		// Drops the last name: "/Internet/Mail" becomes "/Internet", "/Internet" becomes "".
		groupPath = groupPath.substring(0, groupPath.lastIndexOf('/'));
		startTask(app, false);
		return true;
	}

	/** A KDBX file; other database types are plain KeePass 2 XML. */
	public boolean isEncrypted() {
		return ArchiveUtils.getDatabaseType(path) == ArchiveUtils.DATABASE_KDBX;
	}

	public Database getDatabase() {
		return database;
	}

	public DbInfo getDbInfo() {
		return dbInfo;
	}

	/** The group listed. */
	public ArchiveNode getRootNode() {
		return root;
	}

	public String getPassword() {
		return password;
	}

	public String getKeyFile() {
		return keyFile;
	}

	public String getGroupPath() {
		return groupPath;
	}

	public void setGroupPath(String groupPath) {
		this.groupPath = groupPath;
	}
}
