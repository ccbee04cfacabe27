package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.model.ProgressItem;

/**
 * A transfer from a remote folder.
 */
public abstract class ProgressDownload extends ProgressItem {
}
