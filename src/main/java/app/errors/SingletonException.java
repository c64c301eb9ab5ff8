package app.errors;

/**
 * Signals that a frame could not become the single instance. SingletonFrame throws it when a
 * running instance's lock file cannot be deleted after that instance is notified.
 */
public class SingletonException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
    * Constructs a new <code>SingletonException</code>.
    *
    */
    public SingletonException() {
    }

    /**
    * Constructs a new <code>SingletonException</code>.
    *
    * @param message String
    */
    public SingletonException(String message) {
       super(message);
    }

    /**
     * Constructs a new <code>SingletonException</code>.
     *
     * @param cause Throwable
     */
    public SingletonException(Throwable cause) {
       super(cause);
    }

    /**
     * Constructs a new <code>SingletonException</code>.
     *
     * @param message String
     * @param cause Throwable
     */
    public SingletonException(String message, Throwable cause) {
       super(message, cause);
    }

    /**
     * Constructs a new <code>SingletonException</code>.
     *
     * @param message String
     * @param cause Throwable
     * @param enableSuppression boolean
     * @param writableStackTrace boolean
     */
    public SingletonException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
       // Lets callers turn off suppression and stack-trace capture.
       super(message, cause, enableSuppression, writableStackTrace);
    }

}
