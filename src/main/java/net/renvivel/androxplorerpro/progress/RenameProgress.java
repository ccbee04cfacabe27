package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * A rename operation.
 */
public abstract class RenameProgress extends ProgressItem {
}
