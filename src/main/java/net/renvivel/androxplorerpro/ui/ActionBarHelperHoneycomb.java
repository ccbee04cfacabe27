package net.renvivel.androxplorerpro.ui;

import android.app.Activity;

/**
 * Honeycomb and later: the bars are the compat bars of the layout, as before Honeycomb, and the
 * system's options menu is rebuilt along with the top bar.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelperLegacy {

	public ActionBarHelperHoneycomb(Activity activity) {
		super(activity);
	}

	@Override
	public void refreshMenu() {
		super.refreshMenu();
		// Asks the system to rebuild the options menu so it matches the rebuilt top bar.
		activity.invalidateOptionsMenu();
	}
}
