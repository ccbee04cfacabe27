package net.renvivel.androxplorerpro.security;

/**
 * A password taken from a database entry, with the entry's title and a tag telling where it came
 * from (database path and group path).
 */
public class PasswordEntry {
	/**
	 * All fields are final; another password needs a new entry.
	 */
	public final String password;
	public final String title;
	public final String tag;

	public PasswordEntry(String password, String title, String tag) {
		this.password = password;
		this.title = title;
		this.tag = tag;
	}
}
