package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * An operation that creates an item.
 */
public abstract class ProgressCreate extends ProgressItem {
}
