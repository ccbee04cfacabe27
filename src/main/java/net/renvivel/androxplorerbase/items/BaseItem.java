package net.renvivel.androxplorerbase.items;

import java.io.File;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Base of a file-system list item. Subclasses give the path through getDisplayPath().
 */
public abstract class BaseItem extends ListItem {
    protected long size;
    protected boolean directory;
    protected long lastModified;
    /** The icon of the item. */
    protected int itemId;
    protected boolean newlyCreated;

    /** The path, folders with a trailing separator. */
    @Override
    public abstract String getDisplayPath();

    /** The display path without its trailing separator. */
    @Override
    public String getPath() {
        String path = getDisplayPath();
        if (path != null && path.length() > 1 && path.endsWith("/") && !path.startsWith("smb://")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public int getIconResource() {
        return itemId;
    }

    /** Re-reads size, kind and time from the file. */
    @Override
    public void refresh() {
        String path = getPath();
        if (path == null) {
            return;
        }
        File file = new File(path);
        // A file that no longer exists keeps the values it had.
        if (file.exists()) {
            directory = file.isDirectory();
            // Folders report size 0 rather than what File.length gives for them.
            size = directory ? 0 : file.length();
            lastModified = file.lastModified();
        }
    }

    public void setNewlyCreated(boolean newlyCreated) {
        this.newlyCreated = newlyCreated;
    }
}
