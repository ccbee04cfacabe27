package net.renvivel.androxplorerbase.common;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Base of a tile or menu action shown in a list.
 */
public abstract class BaseMenuItem extends ListItem {
    protected boolean visible;
    /**
     * Path of an icon to draw, kept apart from the resource id in iconResId.
     */
    protected String iconPath;
    protected String info;
    protected String extraInfo;
    protected boolean virtual;

    /**
     * Writes the id field inherited from ListItem.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /** The line shown under the title (a count, a size), or null. */
    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * A second info line, null until set.
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** True for an entry that opens a page rather than a folder. */
    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }
}
