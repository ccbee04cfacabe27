/*
 * Stores saved servers in a SQLite table and exposes two URI forms: the whole collection, or one
 * server named by the last path segment. Query, update and delete share match, where and
 * whereArgs, which narrow the caller's selection to one row for the single-server form. Insert
 * accepts only the collection form. Each insert, update or delete that changes rows advances a
 * static timestamp, readable through lastUpdateTime.
 */
package net.renvivel.androxplorerpro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The saved SMB servers, one row per server keyed by its address (server__id).
 * CONTENT_URI lists them; CONTENT_URI/&lt;address&gt; is one server.
 */
public class ServerProvider extends ContentProvider {
	public static final String AUTHORITY = "net.renvivel.androxplorerpro.servers";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/servers");

	private static final String TABLE = "servers";
	private static final int SERVERS = 1;
	private static final int SERVER = 2;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "servers", SERVERS);
		// The star matches a single segment, so servers/x is one server, while servers/x/y matches
		// nothing and is rejected.
		matcher.addURI(AUTHORITY, "servers/*", SERVER);
	}

	/**
	 * Static, so it is shared by every provider instance in the process and starts at class load.
	 */
	private static volatile long lastUpdate = System.currentTimeMillis();
	private SQLiteOpenHelper helper;

	/** Records a change; the time always moves forward so a change made in the same millisecond counts. */
	private static synchronized void touch() {
		// Example: with lastUpdate at 1000 and the clock still at 1000, the result is 1001, so two
		// changes in one millisecond still differ.
		lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1);
	}

	/** Time of the last change to the table (the provider's start when nothing changed since). */
	public static long lastUpdateTime() {
		return lastUpdate;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(android.content.Context context) {
			// Version 1 with an empty onUpgrade: raising the version would leave the old table
			// unchanged.
			super(context, "servers.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (server__id TEXT PRIMARY KEY, server_name TEXT,"
					+ " server_user_name TEXT, server_password TEXT, server_path TEXT,"
					+ " server_lastupdatetime INTEGER, server_domain TEXT, server_anonymous INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private int match(Uri uri) {
		int code = matcher.match(uri);
		// Unknown URIs throw rather than touching the table.
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	private static String where(Uri uri, int code, String selection) {
		// For one server, the id test is ANDed to any caller selection, e.g. name=? becomes
		// (name=?) AND (server__id=?).
		if (code == SERVER)
			return DatabaseUtils.concatenateWhere(selection, "server__id=?");
		return selection;
	}

	private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
		// The id goes after the caller's arguments, matching the place of its placeholder at the
		// end of the combined clause.
		if (code == SERVER)
			return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		return selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		return helper.getReadableDatabase().query(TABLE, projection, where(uri, code, selection),
				whereArgs(uri, code, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == SERVER ? "vnd.android.cursor.item/vnd.renvivel.server"
				: "vnd.android.cursor.dir/vnd.renvivel.server";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != SERVERS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		// SQLite returns -1 on failure, and the null result then tells the caller that nothing was
		// added.
		long row = helper.getWritableDatabase().insert(TABLE, null, values);
		if (row < 0)
			return null;
		touch();
		// The new row's URI is built from the server__id it was given, not from the SQLite row id.
		return Uri.withAppendedPath(CONTENT_URI, values.getAsString("server__id"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = helper.getWritableDatabase().delete(TABLE, where(uri, code, selection),
				whereArgs(uri, code, selectionArgs));
		// Deletes that hit no row leave the timestamp alone.
		if (count > 0)
			touch();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = helper.getWritableDatabase().update(TABLE, values, where(uri, code, selection),
				whereArgs(uri, code, selectionArgs));
		if (count > 0)
			touch();
		return count;
	}
}
