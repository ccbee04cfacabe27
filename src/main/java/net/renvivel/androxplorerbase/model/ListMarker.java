package net.renvivel.androxplorerbase.model;

/**
 * A mark a page sets on one of its positions.
 */
public class ListMarker {
}
