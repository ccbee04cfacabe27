package net.renvivel.androxplorerpro.ui;

import android.app.Activity;

/**
 * Ice Cream Sandwich and later: as Honeycomb; on devices without a menu key addRightSpinner
 * picks the spinner style that stands in for the overflow.
 */
public class ActionBarHelperIcs extends ActionBarHelperHoneycomb {

	/**
	 * Adds no behaviour over Honeycomb here.
	 */
	public ActionBarHelperIcs(Activity activity) {
		super(activity);
	}
}
