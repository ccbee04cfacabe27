package net.renvivel.androxplorerbase.listing;

/**
 * An activity that shows listings: the tasks report to its listener.
 */
public interface ListingListenerProvider {
    ListingListener getListingListener();
}
