package net.renvivel.androxplorerbase.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Formatting of sizes, dates and durations, and tests and parts of paths.
 */
public final class DateFormatter {
    public static final String PATH_SEPARATOR = "/";
    public static final String ROOT_PATH = "/";
    /** Put in front of the path of an archive shown for one of its entries. */
    public static final String PATH_PREFIX = "";

    private static final String[] UNITS = {"", "K", "M", "G", "T", "P"};
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private DateFormatter() {
    }

    /** Size for people: "512 B", "1.5 MB" (suffix "B"); "512", "1.5 M" (suffix ""). */
    public static String formatSize(long bytes, String unitSuffix) {
        if (bytes < 1024) {
            return (bytes + " " + unitSuffix).trim();
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s%s", value, UNITS[unit], unitSuffix);
    }

    /** The time in the month pattern when it falls in this year, else in the year pattern. */
    public static String formatDate(long time, String monthFormat, String yearFormat) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? monthFormat : yearFormat;
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** "m:ss". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Date and time, short style. */
    public static String formatTimestamp(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * Sets the mime type (when the item has none) and the file type of the item from a mime type
     * or an extension: 1 for images, audio and video (thumbnails), 2 for packages (their own icon).
     */
    public static void applyDetails(ListItem item, String type, Context context) {
        String mime = type;
        if (type != null && type.indexOf('/') < 0) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase());
        }
        if (item.getMimeType() == null && mime != null) {
            item.setMimeType(mime);
        }
        mime = item.getMimeType();
        if (mime == null) {
            item.setMimeType("");
            item.setFileType(0);
        } else if (mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/")) {
            item.setFileType(1);
        } else if (mime.equals(APK_MIME)) {
            item.setFileType(2);
        } else {
            item.setFileType(0);
        }
    }

    private static String externalStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String trimSeparator(String path) {
        while (path.length() > 1 && path.endsWith(PATH_SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** The path is the SD card: the external storage mount or its /sdcard alias. */
    public static boolean isSdcardPath(String path) {
        if (path == null) {
            return false;
        }
        path = trimSeparator(path);
        return path.equals(externalStorage()) || path.equals(Constants.SDCARD);
    }

    /** The path lies on the SD card. */
    public static boolean isOnSdCard(String path) {
        if (path == null) {
            return false;
        }
        return isSdcardPath(path) || path.startsWith(externalStorage() + PATH_SEPARATOR)
                || path.startsWith(Constants.SDCARD + PATH_SEPARATOR);
    }

    public static boolean isNetworkPath(String path) {
        return path != null && path.regionMatches(true, 0, Constants.SMB_ROOT, 0, Constants.SMB_ROOT.length());
    }

    /** The path lies inside a container: a part before its last name is a file (an archive). */
    public static boolean isContainerPath(String path) {
        if (path == null || isNetworkPath(path)) {
            return false;
        }
        path = trimSeparator(path);
        int slash = path.indexOf('/', 1);
        while (slash > 0) {
            if (new File(path.substring(0, slash)).isFile()) {
                return true;
            }
            slash = path.indexOf('/', slash + 1);
        }
        return false;
    }

    /** The path is an archive, or lies inside one. */
    public static boolean canExtract(String path, AppContext context) {
        return path != null && (new File(path).isFile() || isContainerPath(path));
    }

    /** The extension of the last name, without the dot; "" when there is none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The last name of the path. */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        path = trimSeparator(path);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The parent of the path (network parents end with the separator), or null at the top. */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        boolean network = isNetworkPath(path);
        path = trimSeparator(path);
        int slash = path.lastIndexOf('/');
        if (slash < 0 || path.equals(ROOT_PATH)) {
            return null;
        }
        if (network) {
            String parent = path.substring(0, slash + 1);
            return parent.length() < Constants.SMB_ROOT.length() ? null : parent;
        }
        return slash == 0 ? ROOT_PATH : path.substring(0, slash);
    }

    public static boolean isValidPath(String path) {
        return path != null && path.length() > 0;
    }

    /** The path in single quotes for a shell command line. */
    public static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** The path cannot be written to (a read-only or foreign location). */
    public static boolean isProtected(String path) {
        return path == null || !new File(path).canWrite();
    }

    /** The path encoded for a content URI, separators kept. */
    public static String encodePath(String path) {
        return Uri.encode(path, PATH_SEPARATOR);
    }
}
