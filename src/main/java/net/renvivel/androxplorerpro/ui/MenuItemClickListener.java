package net.renvivel.androxplorerpro.ui;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * Routes a compat action bar button click through the activity's normal options menu handling.
 */
class MenuItemClickListener  implements View.OnClickListener
{
	final ActionBarHelper menu;
	private final MenuItem item;

	MenuItemClickListener(ActionBarHelper actionBarHelper, MenuItem item)
	{
		this.menu = actionBarHelper;
		this.item = item;
	}

	@Override
	public void onClick(View view)
	{
		menu.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);

		// The extra listener runs after the menu item has been handled.
		if (menu.clickListener != null)
			menu.clickListener.onClick(view);
	}
}
