/*
 * Holds an archive entry's index and its name, which defaults to empty.
 */
package net.renvivel.androxplorerpro.filelist;

public class TreeEntry {
	public int index;
	public String name = "";
}
