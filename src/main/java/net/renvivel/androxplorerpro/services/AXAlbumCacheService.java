package net.renvivel.androxplorerpro.services;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The app's folders on the external storage (the recycle bin's among them) and the thumbnails it
 * stores.
 */
public class AXAlbumCacheService {

	// the app's cache subfolder of that name (the caller creates it)
	public static String getCacheDir(String name) {
		// For example, name "x" gives <external
		// storage>/Android/data/net.renvivel.androxplorerpro/cache/x.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/net.renvivel.androxplorerpro/cache/" + name).getPath();
	}

	/**
	 * Scales the bitmap to fit width x height, compresses it and stores it in the cache under key
	 * (and under uid when that differs); returns the stored bytes, which start with the header.
	 */
	public static byte[] storeThumbnail(MediaService cache, long key, long uid, Bitmap bitmap,
			int width, int height, long lastModified) {
		// The smaller ratio keeps the aspect: 1000x500 into 200x200 gives 0.2, so a 200x100
		// thumbnail.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Bitmaps that already fit are stored as they are, never enlarged; a scaled side is at
		// least 1 pixel.
		Bitmap thumb = (scale < 1) ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		byte[] picture = out.toByteArray();
		// Both keys get the same picture and header; only the bytes stored under key are returned.
		if (uid != key)
			cache.putThumbnail(uid, lastModified, thumb.getWidth(), thumb.getHeight(), picture);
		return cache.putThumbnail(key, lastModified, thumb.getWidth(), thumb.getHeight(), picture);
	}
}
