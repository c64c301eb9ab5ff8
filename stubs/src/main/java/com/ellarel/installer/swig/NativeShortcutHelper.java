/*
 * Every status method returns one shared NOT_SUPPORTED_E status, and getShortcuts returns a new
 * empty StringVector. The constructor and release keep and do nothing.
 */
package com.ellarel.installer.swig;

/**
 * Stand-in for the native Windows shortcut (.lnk) helper. It is reached only on Windows; here it
 * reports that shortcuts are not supported and creates none.
 */
public class NativeShortcutHelper {
    private static final ShortcutStatus UNSUPPORTED = new ShortcutStatus(StatusCode.NOT_SUPPORTED_E, "Windows shortcuts are not available");

    public NativeShortcutHelper(ILogger logger, String title) {
    }

    public ShortcutStatus createProgramGroupShortcuts(String key, String installName, String prodFolderName, String prodDesc,
            String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        return UNSUPPORTED;
    }

    public ShortcutStatus createAutostartShortcuts(String key, String installName, String prodFolderName, String prodVers,
            String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        return UNSUPPORTED;
    }

    public ShortcutStatus createDesktopShortcuts(String key, String installName, String prodFolderName, String prodVers,
            String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        return UNSUPPORTED;
    }

    public ShortcutStatus shortcutExists(String key, boolean desktop) { return UNSUPPORTED; }
    public ShortcutStatus checkSupported() { return UNSUPPORTED; }
    public StringVector getShortcuts() { return new StringVector(); }
    public void release() {}
}
