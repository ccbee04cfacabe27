package net.renvivel.androxplorerbase.sorting;

import java.util.Comparator;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Orders list items: folders first, then by name (0), date (1), size (2) or type (3); ties and
 * unknown modes by name, ignoring case. Descending reverses the order within folders and files.
 */
public class ItemComparator implements Comparator<ListItem> {
    private final int sortMode;
    private final boolean descending;

    public ItemComparator(int sortMode, boolean descending) {
        this.sortMode = sortMode;
        this.descending = descending;
    }

    @Override
    public int compare(ListItem a, ListItem b) {
        if (a.isDirectory() != b.isDirectory()) {
            // Returned before the descending flip, so folders stay first in both directions.
            return a.isDirectory() ? -1 : 1;
        }
        int result;
        switch (sortMode) {
        case 1:
            // Long.compare, not subtraction, so large differences cannot overflow the int result.
            result = Long.compare(a.getLastModified(), b.getLastModified());
            break;
        case 2:
            result = Long.compare(a.getSize(), b.getSize());
            break;
        case 3:
            result = compareText(type(a), type(b));
            break;
        default:
            result = 0;
        }
        // Equal dates, sizes or types fall back to the name; mode 0 and unknown modes come
        // straight here.
        if (result == 0) {
            result = compareText(a.getName(), b.getName());
        }
        return descending ? -result : result;
    }

    /** The extension of the name, else the mime type. */
    private static String type(ListItem item) {
        String name = item.getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // dot > 0, so a dot-file such as ".bashrc" has no extension and sorts by mime type.
        if (dot > 0) {
            return name.substring(dot + 1);
        }
        return item.getMimeType();
    }

    private static int compareText(String a, String b) {
        // Nulls sort before any text.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }
}
