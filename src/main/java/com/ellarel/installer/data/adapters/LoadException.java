package com.ellarel.installer.data.adapters;

/**
 * Raised when the install data, or an entry it references, cannot be read.
 */
public class LoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
