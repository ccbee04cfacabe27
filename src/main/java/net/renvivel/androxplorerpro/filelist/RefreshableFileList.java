package net.renvivel.androxplorerpro.filelist;

/**
 * A page that is refreshed (ItemProvider.refresh) whenever one of its items is tapped.
 */
public interface RefreshableFileList {
}
