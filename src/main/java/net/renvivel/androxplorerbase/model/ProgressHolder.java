package net.renvivel.androxplorerbase.model;

/**
 * Handle of an operation waiting in the controller (a copy or move waiting for its paste).
 */
public interface ProgressHolder {
    /** The id of the progress item. */
    long getItem();
}
