package net.renvivel.androxplorerbase.listing;

/**
 * Told when a saved server was checked and its entry updated.
 */
public interface ServerUpdateListener {
    /**
     * success is false when the check failed; server is the entry that was checked.
     */
    void onServerUpdated(ListItem server, boolean success);
}
