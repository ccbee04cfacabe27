package net.renvivel.androxplorerpro.security;

/**
 * The active key file: the one password databases are decrypted with.
 */
public class KeyStore {
	/**
	 * Held in memory only; null until setActive is called.
	 */
	private static KeyEntry active;

	/** The active key file, or null for none. */
	public static KeyEntry getActive() {
		return active;
	}

	public static void setActive(KeyEntry entry) {
		active = entry;
	}
}
