/*
 * A plain bean of ten String properties for one installed edition. Each getter returns what its
 * setter last stored, or null if it was never set.
 */
package com.ellarel.installer.swig;

/**
 * Stand-in for the native library's record of one installed edition: a plain bean. On Linux the
 * pure-Java registry (registry.lin.UninstallRegistry) extends it.
 */
public class InstalledEditionInfo {
    private String refKey;
    private String version;
    private String buildVersion;
    private String displayName;
    private String installedPath;
    private String xinstallPath;
    private String uninstallString;
    private String launchVlmString;
    private String progGroupFolder;
    private String regEntryName;

    public String getRefKey() { return refKey; }
    public void setRefKey(String refKey) { this.refKey = refKey; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getBuildVersion() { return buildVersion; }
    public void setBuildVersion(String buildVersion) { this.buildVersion = buildVersion; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getInstalledPath() { return installedPath; }
    public void setInstalledPath(String installedPath) { this.installedPath = installedPath; }
    public String getXinstallPath() { return xinstallPath; }
    public void setXinstallPath(String xinstallPath) { this.xinstallPath = xinstallPath; }
    public String getUninstallString() { return uninstallString; }
    public void setUninstallString(String uninstallString) { this.uninstallString = uninstallString; }
    public String getLaunchVlmString() { return launchVlmString; }
    public void setLaunchVlmString(String launchVlmString) { this.launchVlmString = launchVlmString; }
    public String getProgGroupFolder() { return progGroupFolder; }
    public void setProgGroupFolder(String progGroupFolder) { this.progGroupFolder = progGroupFolder; }
    public String getRegEntryName() { return regEntryName; }
    public void setRegEntryName(String regEntryName) { this.regEntryName = regEntryName; }
}
