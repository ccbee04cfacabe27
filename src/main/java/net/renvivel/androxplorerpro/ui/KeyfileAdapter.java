package net.renvivel.androxplorerpro.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

/**
 * The key files of the current folder (the database's folder when a database is open), of which
 * one at most is selected.
 */
public class KeyfileAdapter extends BaseAdapter {
	private AndroXplorerApp app;
	private List<KeyfileItem> items = new ArrayList<KeyfileItem>();

	public KeyfileAdapter(AndroXplorerApp app) {
		this.app = app;
	}

	public void load() {
		items.clear();
		File folder = new File(app.getFileManager().getCurrentPath());
		// The current path may be a file, such as an open database, so its folder is used.
		if (!folder.isDirectory())
			folder = folder.getParentFile();
		File[] files = (folder == null) ? null : folder.listFiles();
		// listFiles returns null on an I/O error or for a non-folder; the list then stays empty.
		if (files == null)
			return;
		// File sorts by path, so the names come out in lexical order.
		Arrays.sort(files);
		for (File file : files)
			if (file.isFile() && ArchiveUtils.isKeyFile(file.getPath()))
				items.add(new KeyfileItem(file.getPath()));
	}

	/** Selects the key file at position, or unselects it when it was selected. */
	public void select(int position) {
		for (int i = 0; i < items.size(); i++)
			items.get(i).selected = (i == position) && !items.get(i).selected;
	}

	/** The path of the key file at position, "" for -1 (none). */
	public String getPath(int position) {
		// -1 means none; any other position outside the list throws.
		return (position < 0) ? "" : items.get(position).path;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) convertView;
		// Recycled views are reused; only the text and check state are set.
		if (view == null)
			view = (CheckedTextView) LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_checked, parent, false);
		KeyfileItem item = items.get(position);
		view.setText(new File(item.path).getName());
		view.setChecked(item.selected);
		return view;
	}
}
