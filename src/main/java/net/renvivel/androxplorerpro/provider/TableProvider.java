package net.renvivel.androxplorerpro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A provider of one SQLite table. content://authority/table lists the rows; a further path
 * segment picks the rows whose key column equals it. Values always go in as parameters.
 */
public abstract class TableProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	protected abstract String getTable();

	protected abstract String getKeyColumn();

	protected abstract String getCreateSql();

	// called after each change of the table
	protected void onChanged() {
	}

	@Override
	public boolean onCreate() {
		// The database file is named after the table, e.g. shortcuts.db; getCreateSql runs only
		// when that file is first created.
		helper = new SQLiteOpenHelper(getContext(), getTable() + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(getCreateSql());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	// the selection narrowed to the uri's key, if it names one
	private String selection(Uri uri, String selection) {
		// A uri with two or more segments, e.g. .../shortcuts/42, adds "key = ?" to the caller's
		// selection.
		if (uri.getPathSegments().size() < 2)
			return selection;
		return DatabaseUtils.concatenateWhere(selection, getKeyColumn() + " = ?");
	}

	private String[] selectionArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2)
			return selectionArgs;
		// The key goes last, matching the "?" that selection() appends last; both methods must use
		// the same segment test.
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(getTable(), projection, selection(uri, selection),
				selectionArgs(uri, selectionArgs), null, null, sortOrder);
		// Lets the cursor's holder hear the notifyChange that changed() sends for this uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	// a row with a key that is there already replaces it
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		helper.getWritableDatabase().insertWithOnConflict(getTable(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		changed(uri);
		// The returned uri names the row by its key value, e.g. .../shortcuts/42, so values must
		// carry the key column.
		return Uri.withAppendedPath(uri, values.getAsString(getKeyColumn()));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(getTable(), values, selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		// Runs even when no row matched, so listeners hear of every update and delete call.
		changed(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(getTable(), selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		changed(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.net.renvivel.androxplorerpro." + getTable();
	}

	private void changed(Uri uri) {
		// onChanged runs before the notification, so a listener that reacts already sees the new
		// lastUpdate.
		onChanged();
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
