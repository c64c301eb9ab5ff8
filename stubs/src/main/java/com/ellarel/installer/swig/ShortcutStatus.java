package com.ellarel.installer.swig;

/**
 * Stand-in for the native shortcut helper's result.
 */
public class ShortcutStatus {
    private final StatusCode code;
    private final String message;

    public ShortcutStatus(StatusCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public StatusCode getCode() { return code; }
    public String getMessage() { return message; }
}
