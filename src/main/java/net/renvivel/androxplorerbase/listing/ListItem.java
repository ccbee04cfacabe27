package net.renvivel.androxplorerbase.listing;

import net.renvivel.androxplorerbase.util.PathKey;

/**
 * One entry of a list: a file, a folder, a menu entry or a page tile. Adapters read the public
 * fields; the getters give the entry's attributes.
 */
public abstract class ListItem {
    public int id;
    public int iconResId;
    public String title;

    protected String name;
    protected String mimeType;
    /**
     * Starts as "" and setLabel maps null to "", so getLabel never returns null.
     */
    protected String label = "";
    protected String description;
    protected String extension;
    protected boolean selected;
    protected boolean customIcon;
    protected int fileType;
    /**
     * Stays -1 until setMediaUid is called.
     */
    protected long mediaUid = -1;

    /** The name; when none was set, the last segment of the path. */
    public String getName() {
        if (name != null) {
            return name;
        }
        String path = getPath();
        if (path == null) {
            return null;
        }
        // Trailing separators go first, so "/sdcard/Music/" yields "Music"; "/" stays "/" and a
        // path without a separator is returned whole.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        return (slash < 0 || path.length() == 1) ? path : path.substring(slash + 1);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The path of the entry, null for entries that are not backed by a path. */
    public String getPath() {
        return null;
    }

    /** The path as shown to the user. */
    public String getDisplayPath() {
        // Defaults to getPath; subclasses may show a different form.
        return getPath();
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getSize() {
        return 0;
    }

    public long getLastModified() {
        return 0;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Dot-files are hidden. */
    public boolean isHidden() {
        // Works from getName, so an item with only a path such as "/sdcard/.nomedia" counts as
        // hidden too.
        String n = getName();
        return n != null && n.startsWith(".");
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    /** A label shown instead of the name (for example an app label); "" when unset. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    /** The description set for the entry, null when unset. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Marks the item as drawn with an icon other than the default one. */
    public void setCustomIcon(boolean customIcon) {
        this.customIcon = customIcon;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getIconResource() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /** 1: has a thumbnail (image, video, audio art); 2: has an icon of its own (apk); else 0. */
    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /** The key the thumbnail cache stores this item under. */
    public long getCacheKey() {
        // Computed from getPath on every call; an item with a null path passes null to
        // PathKey.fromPath.
        return PathKey.fromPath(getPath());
    }

    /** Re-reads the attributes of the item from its source. */
    public void refresh() {
    }

    /** Images, audio and video are kept in the media store. */
    public boolean isMedia() {
        String mime = getMimeType();
        // Matched by prefix, so "image/png" and "video/mp4" count; a null mime type does not.
        return mime != null
                && (mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/"));
    }

    public long getMediaId() {
        return mediaUid;
    }

    public void setMediaUid(long mediaUid) {
        this.mediaUid = mediaUid;
    }
}
