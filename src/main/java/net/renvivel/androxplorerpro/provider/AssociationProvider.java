package net.renvivel.androxplorerpro.provider;

import android.net.Uri;

/**
 * The app chosen to open each mime type: CONTENT_URI/<PathKey.encode(mime)> gives the row of
 * that type (associate_id, associate_package, associate_mimetype).
 */
public class AssociationProvider extends TableProvider {
	/**
	 * Must match the authority the provider is declared with; CONTENT_URI is built from it.
	 */
	public static final String AUTHORITY = "net.renvivel.androxplorerpro.associations";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/associations");
	public static final String ASSOCIATE_ID = "associate_id";
	public static final String ASSOCIATE_PACKAGE = "associate_package";
	public static final String ASSOCIATE_MIMETYPE = "associate_mimetype";

	@Override
	protected String getTable() {
		return "associations";
	}

	@Override
	protected String getKeyColumn() {
		// Rows are keyed by mime type, not by id, so a row URI names the mime type.
		return ASSOCIATE_MIMETYPE;
	}

	// one row per mime type: a new choice replaces the old one
	@Override
	protected String getCreateSql() {
		return "CREATE TABLE associations (associate_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "associate_package TEXT, associate_mimetype TEXT UNIQUE)";
	}
}
