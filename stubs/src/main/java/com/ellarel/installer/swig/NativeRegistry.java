package com.ellarel.installer.swig;

/**
 * Stand-in for the Windows uninstall-registry API of the native library. It is reached only on
 * Windows; here it registers nothing and finds nothing.
 */
public class NativeRegistry {
    public NativeRegistry(ILogger logger) {
    }

    public void getInstalledEditions(InstalledEditionVector out) {
    }

    public RegistrationResult registerEdition(int id, String hKey, String displayName, String displayVersion,
            String buildVersion, String uninstallPath, String displayIcon, String installLocation, String installRoot,
            String programGroupUrl, String launchStr) {
        return new RegistrationResult(0, false);
    }

    public boolean isRegistered(String entry) { return false; }
    public boolean hasEntry(String hkey, String subKey, String name) { return false; }
    public boolean deleteOnReboot(StringVector files) { return false; }
    public boolean addEntry(String hkey, String subKey, String key, String value, String type) { return false; }
    public boolean deleteEntry(String type, String hkey, String subKey) { return false; }
}
