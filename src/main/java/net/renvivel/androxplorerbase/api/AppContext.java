package net.renvivel.androxplorerbase.api;

import android.app.Activity;

import net.renvivel.androxplorerbase.util.Settings;

/**
 * What the pages and tasks need from the application.
 */
public interface AppContext {
    /** The activity on screen, or null. */
    Activity getCurrentActivity();

    /**
     * Text of a string resource of the application.
     */
    String getString(int resId);

    Settings getSettings();

    /**
     * The pane controller, reached through TabContext.
     */
    TabContext getFileManager();
}
