package net.renvivel.androxplorerpro.filelist;

/**
 * A page whose total EntryCache keeps beside it.
 */
public interface CachedItem {
}
