package net.renvivel.androxplorerbase.items;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * An entry of a page menu: a menu id, its title and icon.
 */
public class MenuEntry extends ListItem {
    public MenuEntry(String title, int id, int iconResId) {
        // Fills the public fields that adapters read directly.
        this.title = title;
        this.id = id;
        this.iconResId = iconResId;
    }
}
