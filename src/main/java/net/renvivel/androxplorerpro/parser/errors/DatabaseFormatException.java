package net.renvivel.androxplorerpro.parser.errors;

/**
 * The file is not a password database: no KDBX signature, or XML that is malformed or has no Root.
 */
public class DatabaseFormatException extends Exception {

	/**
	 * Holds only a message; no cause is kept.
	 */
	public DatabaseFormatException(String message) {
		super(message);
	}
}
