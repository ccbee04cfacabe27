package net.renvivel.androxplorerbase.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Preference flags read outside the settings object.
 */
public final class ParsePreferences {
    public static final String KEY_USE_SHARES = "use_shares";

    private ParsePreferences() {
    }

    /** The network shares page is offered in the path bar. */
    public static boolean useShares(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_SHARES, true);
    }
}
