/*
 * Feeds the list of folders along the current path. refresh takes a FolderItem array from the file
 * manager's getPathFolders, and getView inflates or reuses a top_folder_list_item view tagged with
 * a TopFolderHolder. The icon depends on the folder path. The home, recycle, shortcuts, open-with
 * and network pages and the device root each get their own drawable, with a light or dark variant
 * chosen by the theme setting. Any other folder shows a pointer icon on the last row and an
 * invisible icon elsewhere.
 */
package net.renvivel.androxplorerpro.filelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.renvivel.androxplorerbase.model.FolderItem;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.ui.PathUtils;

public class TopFolderAdapter extends BaseAdapter {
	/**
	 * Set straight from getPathFolders on each refresh, so it can become null. getCount is then 0.
	 */
	public FolderItem[] folders;

	private Activity activity;

	private LayoutInflater inflater = null;
	private AndroXplorerApp app;

	/**
	 * Read once in the constructor, so a later theme change does not reach an existing adapter.
	 */
	private boolean darkTheme;

	
	public TopFolderAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		app = (AndroXplorerApp) this.activity.getApplicationContext();
	    darkTheme = app.getSettings().isDarkTheme();
	}
	// holder stored as the view tag
	private TopFolderHolder createHolder(View v) {
		TopFolderHolder holder = new TopFolderHolder(this);
		holder.icon = (ImageView) v.findViewById(R.id.folders_image);
		holder.title = (TextView) v.findViewById(R.id.folders_title);
		holder.bottomLine = v.findViewById(R.id.grid_bottom_line);
		return holder;
	}

	// bind holder to data element
	private void bindHolder(final TopFolderHolder holder, String path,
			int position, boolean lastPosition) {
		holder.icon.setVisibility(View.VISIBLE);
		// An empty path and HOME_PATH both fall through to the home icon.
		if (path.length() != 0 && !path.equals(Constants.HOME_PATH)) {
			if (path.equals(Constants.RECYCLE_PATH)) {
				holder.icon.setImageResource(darkTheme ? R.drawable.ic_action_recycle_light : R.drawable.ic_action_recycle);
			} else if (path.equals(Constants.PAGE_SHORTCUTS)) {
				holder.icon.setImageResource(darkTheme ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts);
			} else if (path.equals(Constants.OPEN_WITH_PATH)) {
				holder.icon.setImageResource(darkTheme ? R.drawable.ic_action_openwith_light : R.drawable.ic_action_openwith);
			} else if (path.equals(Constants.PAGE_NETWORK)) {
				holder.icon.setImageResource(darkTheme ? R.drawable.ic_title_network_light : R.drawable.ic_title_network);
			} else if (path.equals(DateFormatter.PATH_SEPARATOR)) {
				holder.icon.setImageResource(darkTheme ? R.drawable.ic_title_mydevice_light : R.drawable.ic_title_mydevice);
			} else if (position == getCount() - 1) {
				holder.icon.setImageResource(darkTheme ? R.drawable.ic_point_right_light : R.drawable.ic_point_right);
			} else {
				// INVISIBLE keeps the icon's space in the layout, unlike GONE.
				holder.icon.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.icon.setImageResource(darkTheme ? R.drawable.ic_title_home_light : R.drawable.ic_title_home);
		}

		String title;
		if (path.equals(Constants.PAGE_SHORTCUTS)) {
			// The shortcuts page takes a fixed string resource. Every other path goes through
			// PathUtils.getDisplayName.
			title = activity.getString(R.string.home_myshortcuts);
		} else {
			// every entry but the last one is prefixed with a space
			String prefix = position != getCount() - 1 ? " " : "";
			title = prefix + PathUtils.getDisplayName(path, app);
		}
		holder.title.setText(title);
		if (lastPosition) {
			holder.bottomLine.setVisibility(View.INVISIBLE);
		} else {
			holder.bottomLine.setVisibility(View.VISIBLE);
		}
	}

	// inflate a new item
	private View inflateItem() {
		return inflater.inflate(R.layout.top_folder_list_item, null);
	}

	// reload;
	public void refresh() {
		// When getPathFolders returns null, folders still becomes null, but no change notification
		// is sent.
		folders = app.getFileManager().getPathFolders();
		if (folders != null) {
			notifyDataSetChanged();
		}
	}

	@Override
	// return the number of elements
	public int getCount() 
	{
		return (folders == null ? 0 : folders.length);
	}

	@Override
	// return n element position
	public Object getItem(int pos) 
	{
		// pos must lie in 0..getCount()-1, or the array access throws.
		return (folders == null ? null : folders[pos]);
	}

	@Override
	// return the item id
	public long getItemId(int pos) 
	{
		// Every row reports id 0, so only the position identifies a folder.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try 
		{
			FolderItem theItem;
			synchronized (folders) {
				theItem = folders[position];
			}
			
			TopFolderHolder holder;
			View view;
			int itemCount = getCount();
			// A recycled view already carries its holder as its tag, so only new views are
			// inflated and searched.
			if (convertView == null) {
				// inflate the item
				view = inflateItem();
				// get an holder
				holder = createHolder(view);

				// add holder as tag to view
				view.setTag(holder);
			} else {
				holder = (TopFolderHolder) convertView.getTag();
				view = convertView;
			}
			// bind the holder to the data
			bindHolder(holder, theItem.path, position, position == itemCount - 1);

			return view;
		} catch (Exception e) {
			System.err.print("\ngetView() exception: " + e);
			return null;
		}
	}

}
