/*
 * Lets other apps read local files by content URI: the URI's path is used as the absolute file
 * path, and openFile, getType and query all resolve it through fileOf. Only regular files are
 * served, opened read-only whatever mode is asked for. Every write call throws
 * UnsupportedOperationException.
 */
package net.renvivel.androxplorerpro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * Serves shared files, read only: content://net.renvivel.androxplorerpro/<encoded path>
 * (FolderOperations.buildClipMimeType makes these).
 */
public class FileShareProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	private File fileOf(Uri uri) {
		return new File(uri.getPath());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = fileOf(uri);
		// Folders and missing paths both fail here.
		if (!file.isFile())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return ArchiveUtils.getMimeType(fileOf(uri).getPath());
	}

	// the name and size, as receivers of a share ask
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = fileOf(uri);
		// The projection is ignored; these two columns are always returned.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// A folder or a missing file yields an empty cursor rather than an error.
		if (file.isFile())
			cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
