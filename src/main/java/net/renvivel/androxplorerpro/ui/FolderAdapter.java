package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.renvivel.androxplorerbase.common.BaseMenuItem;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.IconListener;
import net.renvivel.androxplorerbase.model.ThumbnailListener;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.ActionItem;
import net.renvivel.androxplorerpro.filelist.BackupEntry;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.tasks.IconTask;
import net.renvivel.androxplorerpro.tasks.ThumbnailTask;

/**
 * The entries of one pane's page, shown in that pane's folder grid: icon (or thumbnail), name and,
 * in list mode, size and date. It shows the copy taken by the last reloadItems.
 */
public class FolderAdapter extends BaseAdapter implements ThumbnailListener, IconListener {
	private Activity activity;
	private AndroXplorerApp app;
	private LayoutInflater inflater;
	private int folderId;
	private boolean gridMode = false;
	private int columnCount = 1;
	/**
	 * A copy taken by reloadItems; null before the first reload or when the pane has no provider,
	 * giving a count of 0.
	 */
	private ListItem[] items;
	/** Thumbnails (Bitmap) and icons (Drawable) loaded so far, by path; null while loading. */
	private HashMap<String, Object> pictures = new HashMap<String, Object>();

	public FolderAdapter(Activity activity, int folderId) {
		this.activity = activity;
		this.folderId = folderId;
		app = (AndroXplorerApp) activity.getApplicationContext();
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public void setGridMode(boolean gridMode) {
		this.gridMode = gridMode;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void reloadItems() {
		ItemProvider provider = app.getFileManager().getProvider(folderId);
		items = (provider == null) ? null : provider.getItemArray();
	}

	@Override
	public int getCount() {
		return (items == null) ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return (items == null) ? null : items[position];
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids do not stay with items across reloads.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.folder_grid_item, null);
		ListItem item = items[position];

		String name = item.getLabel();
		// Apps show their label, home tiles their title, files their name.
		if (name.length() == 0)
			name = (item instanceof ActionItem) ? ((ActionItem) item).getTitle()
					: (item.title != null) ? item.title : item.getName();
		((TextView) row.findViewById(R.id.folder_item_title)).setText(name);

		// Tiles of a grid with several columns show the name only.
		TextView details = (TextView) row.findViewById(R.id.folder_item_details);
		// Set on every bind because rows are recycled between modes.
		details.setVisibility(gridMode && columnCount > 1 ? View.GONE : View.VISIBLE);
		details.setText(getDetails(item));

		bindPicture((ImageView) row.findViewById(R.id.folder_item_icon), item);
		// 0 clears the checked background left on a recycled row.
		row.setBackgroundResource(item.isSelected() ? R.color.folder_item_checked : 0);
		return row;
	}

	/**
	 * Home tiles show their info (a count, a size) and extra info; folders their date; files their
	 * size and date; the tools and saved servers, no files, their description; other entries
	 * without a path nothing.
	 */
	private String getDetails(ListItem item) {
		if (item instanceof BaseMenuItem) {
			String info = ((BaseMenuItem) item).getInfo();
			String extra = ((BaseMenuItem) item).getExtraInfo();
			// Info and extra are joined by two spaces. For example, "12" and "3 MB" give "12  3
			// MB". A null extra adds nothing.
			return (info == null ? "" : info) + (extra == null ? "" : "  " + extra);
		}
		// This must come before the date and size, which need a file.
		if (item.getPath() == null)
			return "";
		if (item instanceof BackupEntry || item instanceof ServerEntry)
			return item.getDescription() == null ? "" : item.getDescription();
		String date = DateFormatter.formatDate(item.getLastModified(),
				app.getString(R.string.date_format_mm), app.getString(R.string.date_format_yy));
		if (item.isDirectory())
			return date;
		return DateFormatter.formatSize(item.getSize(), "B") + "  " + date;
	}

	/**
	 * Shows the item's icon, or the thumbnail or app icon loaded for it. Type 1 items (images,
	 * video, audio) get a thumbnail, type 2 items (apks) their own icon, each loaded once.
	 */
	private void bindPicture(ImageView icon, ListItem item) {
		// The default icon is set first so a recycled row never shows another item's picture.
		icon.setImageResource(item.getIconResource());
		String path = item.getPath();
		if (path == null || (item.getFileType() != 1 && item.getFileType() != 2))
			return;
		if (!pictures.containsKey(path)) {
			// A null placeholder marks the path as requested, so one task runs per path. A load
			// that returns null leaves the placeholder, and that path is not requested again.
			pictures.put(path, null);
			if (item.getFileType() == 1)
				new ThumbnailTask(this, folderId).execute(new ListItem[] { item });
			else
				new IconTask(this, activity, folderId).execute(new ListItem[] { item });
		}
		// While loading, the value is null and the default icon stays until the callback redraws.
		Object picture = pictures.get(path);
		if (picture instanceof Bitmap)
			icon.setImageBitmap((Bitmap) picture);
		else if (picture instanceof Drawable)
			icon.setImageDrawable((Drawable) picture);
	}

	@Override
	public void onThumbnailLoaded(ListItem item, Bitmap bitmap, boolean success, long requestId) {
		// Entries are keyed by path and never removed; a null result is not stored.
		if (bitmap != null) {
			pictures.put(item.getPath(), bitmap);
			// Redraws all rows so the row showing this path picks up the picture.
			notifyDataSetChanged();
		}
	}

	@Override
	public void onIconLoaded(ListItem item, Drawable icon, boolean success, long requestId) {
		if (icon != null) {
			pictures.put(item.getPath(), icon);
			notifyDataSetChanged();
		}
	}
}
