package net.renvivel.androxplorerbase.util;

import android.content.Context;
import android.os.Environment;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids and device state for the pages.
 */
public final class AppUtils {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private AppUtils() {
    }

    /** A new id, unique in this process. */
    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** The external storage is mounted. */
    public static boolean hasExternalStorage(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
