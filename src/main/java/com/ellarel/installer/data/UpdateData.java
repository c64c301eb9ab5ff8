package com.ellarel.installer.data;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The install data of an update image (udata.dat): install data plus the versions and build
 * versions of the installed editions the update applies to.
 */
@XmlRootElement(name = "update")
@XmlType(propOrder = {"appliesToVersions", "appliesToBuildVersion"})
public class UpdateData extends InstallData {

    private static final long serialVersionUID = 1L;

    private Set<String> appliesToVersions = new HashSet<String>();
    private Set<String> appliesToBuildVersion = new HashSet<String>();

    @XmlElement(name = "appliesToVersion")
    public Set<String> getAppliesToVersions() {
        return appliesToVersions;
    }

    @XmlElement(name = "appliesToBuildVersion")
    public Set<String> getAppliesToBuildVersion() {
        return appliesToBuildVersion;
    }
}
