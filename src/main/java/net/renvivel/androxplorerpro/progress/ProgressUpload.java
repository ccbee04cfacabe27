package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * A transfer to a remote folder.
 */
public abstract class ProgressUpload extends ProgressItem {
}
