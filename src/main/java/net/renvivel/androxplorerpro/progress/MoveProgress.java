package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * A copy or move of items to the folder it is pasted in.
 */
public abstract class MoveProgress extends ProgressTask {

	/**
	 * Copy and cut share this base; the provider's folder becomes the source.
	 */
	public MoveProgress(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}
}
