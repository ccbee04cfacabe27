package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * A paste operation.
 */
public abstract class PasteProgress extends ProgressItem {
}
