package net.renvivel.androxplorerpro.filelist;

/**
 * A page of fixed entries, each opening one of the activity's special screens; no multi-select.
 */
public interface SpecialFileList {
}
