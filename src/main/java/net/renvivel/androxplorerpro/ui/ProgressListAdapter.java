/*
 * Builds the progress manager's rows from a snapshot of ProgressRegistry taken by loadItems. Each
 * registered operation gives one type 0 row, keyed by its id. When more than one exists, a type 1
 * row is put first. getView binds rows from that snapshot only, so the list changes only when
 * loadItems runs again.
 */
package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;

/**
 * Rows of the progress manager: one per operation the registry holds, and, when there are
 * several, a first row leading to the screen of all of them.
 */
public class ProgressListAdapter extends BaseAdapter {
	private AndroXplorerApp app;
	private LayoutInflater inflater;
	private List<ProgressListItem> items = new ArrayList<ProgressListItem>();

	public ProgressListAdapter(AndroXplorerApp app, Activity activity) {
		this.app = app;
		// Taken from the activity rather than the app, so inflated rows follow the activity's
		// theme.
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public void loadItems() {
		// Filled in a new list and swapped in at the end, so items never holds a half-built list.
		List<ProgressListItem> rows = new ArrayList<ProgressListItem>();
		List progresses = ProgressRegistry.getAll();
		// With 3 operations there are 4 rows and the header is at position 0; with 1 operation
		// there is a single row and no header.
		if (progresses.size() > 1)
			rows.add(new ProgressListItem(1, 0L, app.getString(R.string.progress_activity_title), ""));
		for (Object o : progresses) {
			ProgressItem progress = (ProgressItem) o;
			String source = progress.getSource();
			rows.add(new ProgressListItem(0, progress.getItem(), progress.getProgressTypeString(),
					source == null ? "" : source));
		}
		items = rows;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The header row was built with id 0L, so it reports 0 here.
		return items.get(position).progressId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.report_list, null);
		ProgressListItem item = items.get(position);
		((ImageView) row.findViewById(R.id.report_image)).setImageResource(app.getSettings().isDarkTheme()
				? R.drawable.ic_action_refresh_light : R.drawable.ic_action_refresh);
		((TextView) row.findViewById(R.id.report_message_title)).setText(item.title);
		((TextView) row.findViewById(R.id.report_message)).setText(item.message);
		((TextView) row.findViewById(R.id.report_timestamp)).setText("");
		return row;
	}
}
