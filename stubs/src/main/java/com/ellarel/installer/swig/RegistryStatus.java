package com.ellarel.installer.swig;

/**
 * Stand-in for the native registry's status codes.
 */
public enum RegistryStatus {
    REG_OK_E, REG_EXISTS_E, REG_ERROR_E
}
