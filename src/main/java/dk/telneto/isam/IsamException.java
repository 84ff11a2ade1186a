package dk.telneto.isam;

/**
 * The checked exception that every ISAM back-end operation throws.
 */
public class IsamException extends Exception {
    public IsamException(String message) {
        super(message);
    }

    /**
     * Wraps an underlying library exception as the cause.
     */
    public IsamException(Exception cause) {
        super(cause);
    }
}
