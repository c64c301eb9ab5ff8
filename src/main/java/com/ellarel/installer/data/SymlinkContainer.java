/*
 * Groups symbolic links for the platforms set on the element, bound as symlink elements inside a
 * symlinks wrapper.
 */
package com.ellarel.installer.data;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A set of symbolic links to create in a module's destination directory for some platforms.
 */
@XmlRootElement(name = "SymlinkContainer")
public class SymlinkContainer extends IDataElementWithPlatform<SymlinkContainer> {

    private static final long serialVersionUID = 1L;

    /**
     * A hash set, so two descriptors with equal source and target are kept once and the written
     * order is lost; there is no setter, so fill it through getSymlinks().
     */
    private Set<SymlinkDescriptor> symlinks = new HashSet<SymlinkDescriptor>();

    public SymlinkContainer() {
        this((String) null);
    }

    public SymlinkContainer(String refKey) {
        super(refKey);
    }

    @XmlElementWrapper(name = "symlinks")
    @XmlElement(name = "symlink")
    public Set<SymlinkDescriptor> getSymlinks() {
        return symlinks;
    }

    /**
     * Sets only this element's own changed flag; the descriptors carry no such flag.
     */
    @Override
    public void setDeepHasChanged(boolean hasChanged) {
        super.setHasChanged(hasChanged);
    }

    /**
     * Sets only this element's own save root.
     */
    @Override
    public void setDeepSaveRoot(String saveRoot) {
        super.setSaveRoot(saveRoot);
    }
}
