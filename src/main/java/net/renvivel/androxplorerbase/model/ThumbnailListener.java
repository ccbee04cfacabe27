package net.renvivel.androxplorerbase.model;

import android.graphics.Bitmap;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * Receives the thumbnail a ThumbnailTask made for an item.
 */
public interface ThumbnailListener {
    /**
     * requestId identifies the request this thumbnail answers.
     */
    void onThumbnailLoaded(ListItem item, Bitmap thumbnail, boolean success, long requestId);
}
