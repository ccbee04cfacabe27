package net.renvivel.androxplorerpro.archive;

import java.util.HashMap;

/**
 * The top elements of an opened database by tag: "Meta" and "Root".
 */
public class DbInfo extends HashMap<String, ArchiveNode> {
}
