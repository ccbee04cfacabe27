package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * A copy waiting for its paste.
 */
public abstract class CopyProgress extends ProgressItem {
}
