package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * A share operation.
 */
public abstract class ShareProgress extends ProgressItem {
}
