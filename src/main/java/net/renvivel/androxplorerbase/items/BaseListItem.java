package net.renvivel.androxplorerbase.items;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Base of an entry inside a container (an archive or a database). Subclasses give the path
 * through getFullPath() and fill name, isFile and index.
 */
public abstract class BaseListItem extends ListItem {
    /** The icon of the item. */
    protected int index;
    /**
     * False makes the entry a folder for isDirectory, isDropTarget and canShowFolder.
     */
    protected boolean isFile;
    protected boolean enabled;
    protected boolean changed;

    /** The path of the entry inside its container. */
    public abstract String getFullPath();

    @Override
    public String getPath() {
        // A path inside the container, not a file-system path.
        return getFullPath();
    }

    @Override
    public boolean isDirectory() {
        return !isFile;
    }

    @Override
    public int getIconResource() {
        return index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Marks the entry as modified since it was loaded. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Entries can be dropped into folders. */
    public boolean isDropTarget() {
        return !isFile;
    }

    /**
     * Only enabled entries can be dragged.
     */
    public boolean isDropSource() {
        return enabled;
    }

    public boolean canShowFolder() {
        return !isFile;
    }
}
