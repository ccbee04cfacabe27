package net.renvivel.androxplorerbase.ui;

import android.content.SharedPreferences;

/**
 * Writes preference changes back, in the background or at once.
 */
public class PrefsCommitter {
    /** async: apply() and return at once; else commit() and wait for the write. */
    public void commit(SharedPreferences.Editor editor, boolean async) {
        if (async) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
