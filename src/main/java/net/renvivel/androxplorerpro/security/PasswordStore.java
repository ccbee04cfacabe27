package net.renvivel.androxplorerpro.security;

/**
 * The active password entry.
 */
public class PasswordStore {
	/**
	 * Held in memory only; null until setActive is called, and again after setActive(null).
	 */
	private static PasswordEntry active;

	/** The active password entry, or null for none. */
	public static PasswordEntry getActive() {
		return active;
	}

	public static void setActive(PasswordEntry entry) {
		active = entry;
	}
}
