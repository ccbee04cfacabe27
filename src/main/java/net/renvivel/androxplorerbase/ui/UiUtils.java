package net.renvivel.androxplorerbase.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import net.renvivel.androxplorerbase.listing.ListingListenerProvider;

/**
 * What the device and the platform offer.
 */
public final class UiUtils {
    private UiUtils() {
    }

    /** Action bars came with Honeycomb (API 11). */
    public static boolean supportsActionBar() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** Ice Cream Sandwich (API 14) or later. */
    public static boolean isIcs() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /** Over-scroll came with API 9. */
    public static boolean supportsOverScroll() {
        return Build.VERSION.SDK_INT >= 9;
    }

    /** Video thumbnails came with API 8. */
    public static boolean supportsVideoThumbnails() {
        return Build.VERSION.SDK_INT >= 8;
    }

    /** Embedded album art (MediaMetadataRetriever) came with API 10. */
    public static boolean supportsEmbeddedArt() {
        return Build.VERSION.SDK_INT >= 10;
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Activity activity) {
        return activity != null && activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTabletLandscape(Activity activity) {
        return isTablet(activity) && isLandscape(activity);
    }

    /** Two panes are shown side by side: a large screen in landscape. */
    public static boolean isDualPane(Activity activity) {
        return isTabletLandscape(activity);
    }

    /** The device draws the back/home/menu keys on screen. */
    public static boolean hasNavigationBar(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /** The activity is the file manager's home activity (the one that takes the listings). */
    public static boolean isHomeActivity(Activity activity) {
        return activity instanceof ListingListenerProvider;
    }

    public static PrefsCommitter getPrefsCommitter(Activity activity) {
        return new PrefsCommitter();
    }
}
