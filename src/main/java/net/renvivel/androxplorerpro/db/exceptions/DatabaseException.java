package net.renvivel.androxplorerpro.db.exceptions;

/**
 * The password database could not be written.
 */
public class DatabaseException extends Exception {

	public DatabaseException(String message) {
		// The message is the only detail carried; no cause is kept.
		super(message);
	}
}
