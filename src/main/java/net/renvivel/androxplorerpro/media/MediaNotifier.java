package net.renvivel.androxplorerpro.media;

import android.app.Activity;
import android.provider.MediaStore;

/**
 * Tells the media store's observers (galleries, players) that media files changed.
 */
public class MediaNotifier {
	public static void notifyChanged(Activity activity) {
		// Nothing is sent without an activity. One change is signalled for the whole external
		// volume, not one per file.
		if (activity != null)
			activity.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
	}
}
