package com.ellarel.installer.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * What the vendor publishes for one product line: the latest version, where to get it, and the
 * client versions that may still install from the web.
 */
public class ProductLineInfo {

    private String latestVersion;
    private String latestImageLink;
    private List<String> supportWebInstallVersions = new ArrayList<String>();

    @XmlElement
    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    @XmlElement
    public String getLatestImageLink() {
        return latestImageLink;
    }

    public void setLatestImageLink(String latestImageLink) {
        this.latestImageLink = latestImageLink;
    }

    @XmlElement(name = "supportWebInstallVersion")
    public List<String> getSupportWebInstallVersions() {
        return supportWebInstallVersions;
    }
}
