package net.renvivel.androxplorerbase.model;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Base of a stored entry that points at a file (a shortcut): its title is its name.
 */
public abstract class BaseFileItem extends ListItem {
    protected long lastUpdated;
    protected int sortOrder;
    protected boolean directory;
    protected long size;

    @Override
    public String getName() {
        // Returns the title, so ListItem's fallback to the last path segment never applies.
        return title;
    }

    @Override
    public long getLastModified() {
        return lastUpdated;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Delete, rename and edit all follow canWrite, which ListItem makes true unless overridden.
     */
    public boolean isDeletable() {
        return canWrite();
    }

    public boolean isRenamable() {
        return canWrite();
    }

    public boolean isEditable() {
        return canWrite();
    }
}
