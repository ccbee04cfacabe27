package net.renvivel.androxplorerpro.filelist;

/**
 * A page whose items are not opened by a tap: the tap selects the item and shows its actions.
 */
public interface ActionFileList {
}
