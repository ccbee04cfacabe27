/*
 * Caches one row's icon, title and bottom-line views so TopFolderAdapter can rebind recycled rows.
 * owner is the adapter that created it.
 */
package net.renvivel.androxplorerpro.filelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TopFolderHolder {
	public ImageView icon;
	public TextView title;
	public View bottomLine;

	final TopFolderAdapter owner;

	// constructor
	public TopFolderHolder(TopFolderAdapter owner) {
		this.owner = owner;
	}

}
