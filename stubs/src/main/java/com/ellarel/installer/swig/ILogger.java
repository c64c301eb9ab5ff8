package com.ellarel.installer.swig;

/**
 * Stand-in for the native library's logger callback (SWIG director). The native code is absent
 * here, so nothing calls it back; subclasses override the levels they forward.
 */
public class ILogger {
    public void fatal(String msg) {}
    public void error(String msg) {}
    public void warn(String msg) {}
    public void info(String msg) {}
    public void debug(String msg) {}
    public void trace(String msg) {}
}
