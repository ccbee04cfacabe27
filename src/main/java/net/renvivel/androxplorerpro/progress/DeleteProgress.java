package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * A deletion of items.
 */
public abstract class DeleteProgress extends ProgressTask {

	public DeleteProgress(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}
}
