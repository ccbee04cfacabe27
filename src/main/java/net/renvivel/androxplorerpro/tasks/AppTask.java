package net.renvivel.androxplorerpro.tasks;

import android.app.Activity;
import android.widget.Toast;

import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.listing.ListingListenerProvider;
import net.renvivel.androxplorerbase.tasks.BaseTask;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * Base of the app's background tasks: an AsyncTask that holds the app and reaches the listing
 * listener of the current activity.
 */
public abstract class AppTask<Params, Progress, Result> extends BaseTask<Params, Progress, Result> {

	/**
	 * Fixed at construction; every lookup goes through it for whichever activity is current at the
	 * time.
	 */
	protected AndroXplorerApp app;

	public AppTask(AndroXplorerApp app) {
		this.app = app;
	}

	/**
	 * The listing listener of the current activity, or null when there is no activity.
	 */
	protected ListingListener getListener() {
		Activity activity = app.getCurrentActivity();
		if (activity == null)
			return null;
		// This assumes every activity the app can have current implements ListingListenerProvider;
		// any other activity throws ClassCastException here.
		return ((ListingListenerProvider) activity).getListingListener();
	}

	/**
	 * Shows an error message to the user; nothing is shown when there is no activity.
	 */
	protected void reportError(String message) {
		Notifier notifier = Notifier.from(app.getCurrentActivity());
		// A null notifier, as when no activity is shown, drops the message.
		if (notifier != null)
			notifier.show(message, Toast.LENGTH_LONG);
	}
}
