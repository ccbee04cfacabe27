/*
 * Holds the views of one report row so ReportAdapter can rebind recycled rows without looking them
 * up again.
 */
package net.renvivel.androxplorerpro.ui;

import android.widget.ImageView;
import android.widget.TextView;

public class ReportViewHolder
{
	public ImageView image;
	public TextView timestamp;
    public TextView messageTitle;
	public TextView message;

	final ReportAdapter owner;

	public ReportViewHolder(ReportAdapter owner) {
		this.owner = owner;
	}

}
