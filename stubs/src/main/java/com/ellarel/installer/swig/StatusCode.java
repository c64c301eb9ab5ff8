package com.ellarel.installer.swig;

/**
 * Stand-in for the native shortcut helper's status codes.
 */
public enum StatusCode {
    OK_E, NOT_SUPPORTED_E, ERROR_E
}
