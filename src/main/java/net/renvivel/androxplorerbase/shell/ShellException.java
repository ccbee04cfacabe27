package net.renvivel.androxplorerbase.shell;

/**
 * A command run through RootShell ended with a non-zero exit status; the message holds what it
 * wrote to its error stream.
 */
public class ShellException extends Exception {
	/**
	 * Fixed version for Serializable, which Exception implements.
	 */
	private static final long serialVersionUID = 1L;

	public ShellException(String message) {
		super(message);
	}
}
