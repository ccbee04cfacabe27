package net.renvivel.androxplorerbase.api;

import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * The pane controller as the pages see it.
 */
public interface TabContext {
    /** The active pane, 0..2. */
    int getActivePane();

    /**
     * The path a pane treats as home.
     */
    String getHomePath();

    String getCurrentPath();

    /** The operation waiting for a paste, or null. */
    ProgressHolder getPendingTask();

    /**
     * Takes a ProgressItem, which itself implements ProgressHolder.
     */
    void setPendingTask(ProgressItem task);
}
