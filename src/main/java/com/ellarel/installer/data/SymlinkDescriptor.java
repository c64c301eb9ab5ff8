/*
 * Holds one link as two mutable XML attributes and gives it value identity over both, so sets of
 * descriptors drop duplicates.
 */
package com.ellarel.installer.data;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One symbolic link: the link path (source) and the path it points to (target), both relative to
 * the module's destination directory.
 */
public class SymlinkDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;
    private String target;

    @XmlAttribute
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @XmlAttribute
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public int hashCode() {
        // The hash depends on mutable fields, so changing source or target of a descriptor already
        // in a hash set leaves it stored under the old hash.
        return Objects.hash(source, target);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SymlinkDescriptor other = (SymlinkDescriptor) obj;
        // Links with the same source but different targets stay distinct; two null fields count as
        // equal.
        return Objects.equals(source, other.source) && Objects.equals(target, other.target);
    }

    @Override
    public String toString() {
        // For example, source bin/tool and target ../lib/tool print as "bin/tool -> ../lib/tool";
        // an unset field prints as null.
        return source + " -> " + target;
    }
}
