package net.renvivel.androxplorerpro.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.renvivel.androxplorerpro.files.FileEntry;

/**
 * Decodes an image file scaled down for a thumbnail.
 */
public class ThumbnailLoader {

	/**
	 * Decodes the image at the largest power-of-two reduction that still covers 128x96, the size
	 * thumbnails are stored at. Null when the file is not a decodable image.
	 */
	public static Bitmap createThumbnail(FileEntry file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		while (options.outWidth / (sample * 2) >= 128 && options.outHeight / (sample * 2) >= 96)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
