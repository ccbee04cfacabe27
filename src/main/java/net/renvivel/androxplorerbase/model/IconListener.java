package net.renvivel.androxplorerbase.model;

import android.graphics.drawable.Drawable;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Receives the icon an IconTask loaded for an item (the icon of a package file).
 */
public interface IconListener {
    /**
     * requestId identifies the request this icon answers.
     */
    void onIconLoaded(ListItem item, Drawable icon, boolean success, long requestId);
}
