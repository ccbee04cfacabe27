package net.renvivel.androxplorerbase.listing;

/**
 * A view that shows the items a task found.
 */
public interface ItemListView {
    /** items: what was found, null when the task failed or was cancelled. */
    void showItems(ListItem[] items, boolean success);
}
