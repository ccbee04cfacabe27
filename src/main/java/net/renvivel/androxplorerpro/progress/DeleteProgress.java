/*
 * Base for deletion tasks that only sets the operation's label to the delete action's string; the
 * work itself comes from subclasses.
 */
package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;

/**
 * A deletion of items.
 */
public abstract class DeleteProgress extends ProgressTask {

	public DeleteProgress(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	@Override
	public String getProgressTypeString() {
		return app.getString(R.string.action_bar_delete);
	}
}
