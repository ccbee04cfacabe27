package net.renvivel.androxplorerpro.security;

/**
 * A key file chosen by the user.
 */
public class KeyEntry {
	/**
	 * Final: a different key file needs a new entry.
	 */
	public final String path;

	public KeyEntry(String path) {
		this.path = path;
	}
}
