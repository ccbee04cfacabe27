/*
 * Lets the user pick the app that opens one MIME type, read from the "Msg" extra. onCreate asks
 * the PackageManager for every activity that can view that type, and adds this app's home activity
 * for text and archive types. The labels are then shown in a plain list. A tap stores the chosen
 * package with the MIME type through AssociationProvider, then finishes with RESULT_OK.
 */
package net.renvivel.androxplorerpro.phone;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.provider.AssociationProvider;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * Picks the app that opens a mime type ("Msg"): the apps that view that type are listed, the
 * chosen package is stored in AssociationProvider.
 */
public class AXAppsSelectionActivity extends ListActivity {
	private List<ResolveInfo> apps;
	private String mimeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("Title");
		if (title != null)
			setTitle(title);
		mimeType = getIntent().getStringExtra("Msg");
		PackageManager pm = getPackageManager();
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setType(mimeType);
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit view intent can start.
		apps = pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
		// The types the home activity opens itself (text, archives) offer this app too.
		if (mimeType != null && (mimeType.contains("text/")
				|| ArchiveUtils.getArchiveType("." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType), "") > 0))
			apps.add(pm.resolveActivity(new Intent(this, AndroXplorerHomeActivity.class), 0));
		// The labels are built in the same order as apps, so a list position indexes apps directly
		// in onListItemClick.
		String[] labels = new String[apps.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = apps.get(i).loadLabel(pm).toString();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		ContentValues values = new ContentValues();
		// The stored row pairs this package with mimeType, which is null when the intent carried
		// no "Msg" extra.
		values.put(AssociationProvider.ASSOCIATE_PACKAGE, apps.get(position).activityInfo.packageName);
		values.put(AssociationProvider.ASSOCIATE_MIMETYPE, mimeType);
		getContentResolver().insert(AssociationProvider.CONTENT_URI, values);
		setResult(RESULT_OK);
		finish();
	}
}
