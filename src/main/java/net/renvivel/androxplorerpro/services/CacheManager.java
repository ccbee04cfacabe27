/*
 * Holds the three thumbnail stores as static fields, each a MediaService in its own subfolder of
 * the app's internal cache directory. init must run before any getter, which returns null until
 * then; calling init again replaces all three stores.
 */
package net.renvivel.androxplorerpro.services;

import android.content.Context;

import java.io.File;

/**
 * The app's thumbnail stores: media entries, image and video thumbnails. Set up by the app.
 */
public class CacheManager {
	private static MediaService mediaService;
	private static MediaService imageCache;
	private static MediaService videoCache;

	public static void init(Context context) {
		File dir = context.getCacheDir();
		mediaService = new MediaService(new File(dir, "media"));
		imageCache = new MediaService(new File(dir, "images"));
		videoCache = new MediaService(new File(dir, "videos"));
	}

	public static MediaService getMediaService() {
		return mediaService;
	}

	public static MediaService getImageCache() {
		return imageCache;
	}

	public static MediaService getVideoCache() {
		return videoCache;
	}
}
