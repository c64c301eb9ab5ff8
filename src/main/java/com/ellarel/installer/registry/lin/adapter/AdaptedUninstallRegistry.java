/*
 * Holds the flat XML form of one uninstall entry that JAXB reads from and writes to
 * installedSW.xml. The propOrder lists all fourteen properties and fixes the order of the child
 * elements. Renaming or adding a property therefore means updating that list as well, or creating
 * the JAXB context for this type fails.
 */
package com.ellarel.installer.registry.lin.adapter;

import javax.xml.bind.annotation.XmlType;

/**
 * The XML form of one uninstall entry in installedSW.xml; each property is one child element.
 */
@XmlType(propOrder = {"refKey", "regEntryName", "displayName", "displayVersion", "buildVersion", "installedPath",
        "xinstallPath", "uninstallString", "launchVlmString", "progGroupFolder", "displayIcon", "publisher",
        "urlInfoAbout", "size"})
public class AdaptedUninstallRegistry {

    // A string property left null is omitted from the written XML, and an element missing from the
    // file reads back as null.
    private String refKey;
    private String regEntryName;
    private String displayName;
    private String displayVersion;
    private String buildVersion;
    private String installedPath;
    // UninstallRegistry bases equality and hashing on this path alone, so two entries with the
    // same path count as one entry in memory.
    private String xinstallPath;
    private String uninstallString;
    private String launchVlmString;
    private String progGroupFolder;
    private String displayIcon;
    private String publisher;
    private String urlInfoAbout;
    // Written as an int element; an entry read without a size element keeps the field default of
    // 0.
    private int size;

    // The fields carry no annotations, so each public getter and setter pair is what maps a
    // property to its element.
    public String getRefKey() {
        return refKey;
    }

    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }

    public String getRegEntryName() {
        return regEntryName;
    }

    public void setRegEntryName(String regEntryName) {
        this.regEntryName = regEntryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getInstalledPath() {
        return installedPath;
    }

    public void setInstalledPath(String installedPath) {
        this.installedPath = installedPath;
    }

    public String getXinstallPath() {
        return xinstallPath;
    }

    public void setXinstallPath(String xinstallPath) {
        this.xinstallPath = xinstallPath;
    }

    public String getUninstallString() {
        return uninstallString;
    }

    public void setUninstallString(String uninstallString) {
        this.uninstallString = uninstallString;
    }

    public String getLaunchVlmString() {
        return launchVlmString;
    }

    public void setLaunchVlmString(String launchVlmString) {
        this.launchVlmString = launchVlmString;
    }

    public String getProgGroupFolder() {
        return progGroupFolder;
    }

    public void setProgGroupFolder(String progGroupFolder) {
        this.progGroupFolder = progGroupFolder;
    }

    public String getDisplayIcon() {
        return displayIcon;
    }

    public void setDisplayIcon(String displayIcon) {
        this.displayIcon = displayIcon;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getUrlInfoAbout() {
        return urlInfoAbout;
    }

    public void setUrlInfoAbout(String urlInfoAbout) {
        this.urlInfoAbout = urlInfoAbout;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
