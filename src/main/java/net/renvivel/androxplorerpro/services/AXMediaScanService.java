/*
 * Collects file paths with their MIME types from any thread and, when started, hands the whole
 * batch to the system media scanner in one call, then stops. A file enqueued after a start has
 * drained the queue waits for the next start.
 */
package net.renvivel.androxplorerpro.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerpro.files.FileEntry;

/**
 * Hands queued media files to the media scanner.
 */
public class AXMediaScanService extends Service {
	/**
	 * Both lists are kept in step by index and guarded by the lock on paths, so each path reaches
	 * the scanner with its own type.
	 */
	private static final List<String> paths = new ArrayList<String>();
	private static final List<String> mimeTypes = new ArrayList<String>();

	public static void enqueue(FileEntry file, String mimeType) {
		synchronized (paths) {
			paths.add(file.getPath());
			mimeTypes.add(mimeType);
		}
	}

	public static void start(Activity activity) {
		if (activity != null)
			activity.startService(new Intent(activity, AXMediaScanService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String[] scanPaths;
		String[] scanTypes;
		// Copying and clearing under one lock means a file enqueued meanwhile goes either into
		// this batch or into the next one.
		synchronized (paths) {
			scanPaths = paths.toArray(new String[0]);
			scanTypes = mimeTypes.toArray(new String[0]);
			paths.clear();
			mimeTypes.clear();
		}
		if (scanPaths.length > 0)
			MediaScannerConnection.scanFile(this, scanPaths, scanTypes, null);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
