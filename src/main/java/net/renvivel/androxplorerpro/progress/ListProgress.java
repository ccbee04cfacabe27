package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * An operation that lists a folder.
 */
public abstract class ListProgress extends ProgressItem {
}
