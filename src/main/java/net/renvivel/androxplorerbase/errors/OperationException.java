package net.renvivel.androxplorerbase.errors;

/**
 * An operation on a container (a database, an archive) failed.
 */
public class OperationException extends Exception {
    public OperationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure reachable through getCause().
     */
    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
