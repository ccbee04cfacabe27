/*
 * Turns a click on an action-bar view into an options-menu selection of one item on the helper's
 * activity, then passes the click to the helper's optional listener.
 */
package net.renvivel.androxplorerpro.ui;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;

class MenuItemClickListener  implements View.OnClickListener
{
	final ActionBarHelper helper;
	private final MenuItem item;

	MenuItemClickListener(ActionBarHelper actionBarHelper, MenuItem item)
	{
		this.helper = actionBarHelper;
		this.item = item;
	}

	@Override
	public void onClick(View view)
	{
		helper.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);

		if (helper.clickListener != null)
			helper.clickListener.onClick(view);
	}
}
