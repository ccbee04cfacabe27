/*
 * A path-bar step that pairs the path inherited from NavigationItem with a virtual flag set once.
 */
package net.renvivel.androxplorerbase.model;

import net.renvivel.androxplorerbase.api.NavigationItem;

/**
 * A folder of the path bar.
 */
public class FolderItem extends NavigationItem {
    public boolean virtual;

    public FolderItem(String path, boolean virtual) {
        this.path = path;
        this.virtual = virtual;
    }
}
