/*
 * Adds a mutable set of target platforms, bound to XML elements named platforms, to an install
 * data element whose refKey the superclass handles.
 */
package com.ellarel.installer.data;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * An element of the install data that is meant for a set of platforms.
 */
public abstract class IDataElementWithPlatform<T extends IDataElementWithPlatform<T>> extends IDataElement<T> {

    private static final long serialVersionUID = 1L;
    /**
     * Starts empty rather than null, so callers can add to getPlatforms() at once; setPlatforms
     * can replace it.
     */
    private Set<Platform> platforms = new HashSet<Platform>();

    public IDataElementWithPlatform() {
        this((String) null);
    }

    public IDataElementWithPlatform(String refKey) {
        super(refKey);
    }

    @XmlElement(name = "platforms")
    public Set<Platform> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(Set<Platform> platforms) {
        this.platforms = platforms;
    }
}
