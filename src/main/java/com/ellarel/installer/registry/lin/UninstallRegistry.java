package com.ellarel.installer.registry.lin;

import com.ellarel.installer.swig.InstalledEditionInfo;

import java.util.Objects;

/**
 * One uninstall entry of the Linux registry file: the installed edition plus the display fields
 * of an uninstall entry. The display version is the edition's version. Entries are identified by
 * their xinstall path.
 */
public class UninstallRegistry extends InstalledEditionInfo {

    private String displayIcon;
    private String publisher;
    private String urlInfoAbout;
    private int size;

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

    @Override
    public int hashCode() {
        return Objects.hashCode(getXinstallPath());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(getXinstallPath(), ((UninstallRegistry) obj).getXinstallPath());
    }

    @Override
    public String toString() {
        return "UninstallRegistry [refKey=" + getRefKey() + ", version=" + getVersion() + ", xinstallPath="
                + getXinstallPath() + "]";
    }
}
