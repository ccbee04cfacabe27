package net.renvivel.androxplorerpro.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.listing.ListingListenerProvider;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * Reads the launchable apps from the package manager into AppRegistry.
 */
public class AXAppsCacheService extends Service {
	public static final String EXTRA_FORCE = "force";

	// fills the registry; without force only when it was never filled
	public static void start(Activity activity, boolean force) {
		if (activity == null)
			return;
		Intent intent = new Intent(activity, AXAppsCacheService.class);
		intent.putExtra(EXTRA_FORCE, force);
		activity.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a missing extra both count as a forced reload.
		final boolean force = intent == null || intent.getBooleanExtra(EXTRA_FORCE, true);
		new Thread(new Runnable() {
			public void run() {
				// lastUpdate 0 means never filled, so even an unforced first start loads the apps.
				if (force || AppRegistry.getLastUpdate() == 0)
					loadApps(getPackageManager());
				// the apps page waits for the registry
				reloadPage((AndroXplorerApp) getApplication(), Constants.APPS_PATH);
				// stopSelf(startId) stops only if no later start arrived, so overlapping starts
				// each finish their work.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	// has the page of path, when a pane shows it, loaded again
	static void reloadPage(AndroXplorerApp app, final String path) {
		// Only the current activity is told, on its UI thread, and only when it provides a listing
		// listener.
		final Activity activity = app.getCurrentActivity();
		if (activity instanceof ListingListenerProvider)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ListingListener listener = ((ListingListenerProvider) activity).getListingListener();
					if (listener != null)
						listener.onPathChanged(path);
				}
			});
	}

	/**
	 * Only activities for ACTION_MAIN with CATEGORY_LAUNCHER, i.e. the apps that show in the
	 * launcher.
	 */
	public static void loadApps(PackageManager pm) {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		AppRegistry.setApps(pm.queryIntentActivities(launcher, 0));
	}
}
