package net.renvivel.androxplorerbase.listing;

/**
 * Callbacks of the tasks that load or change the list of a path.
 */
public interface ListingListener {
    /** A file-system event was reported for the path. */
    void onFolderEvent(String path);

    /** The listing of the path is complete: count items, fresh when it was just loaded. */
    void onFolderLoaded(String path, int count, boolean fresh);

    /** Progress of a listing: {processed, accepted, total}; -1 first means started, -2 listing. */
    void onItemsChanged(String path, int[] counts);

    /** A listing of the path starts. */
    void onPathLoading(String path);

    /**
     * The listing of the path did not complete.
     */
    void onLoadFailed(String path);

    /** The items of the path changed (created, renamed, deleted). */
    void onPathChanged(String path);

    /**
     * Sent for the path alongside, not instead of, the other callbacks.
     */
    void onDataChanged(String path);

    /** The listing of the path was cancelled. */
    void onFolderUnloaded(String path);
}
