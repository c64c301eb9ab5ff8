/*
 * Pairs a destination directory with the text shown for it, and both fields are final and set only
 * by the constructor. Equality and hash code cover both fields, so instances can serve as keys in
 * hash-based collections.
 */
package com.ellarel.installer.api;

import java.io.File;
import java.util.Objects;

/**
 * A destination directory of the install paired with the (possibly truncated) text shown for it.
 */
public class ArchiveInfo {

    private final String displayText;
    private final File destinationDir;

    public ArchiveInfo(String displayText, File destinationDir) {
        this.displayText = displayText;
        this.destinationDir = destinationDir;
    }

    public String getDisplayText() {
        return displayText;
    }

    public File getDestinationDir() {
        return destinationDir;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails this instanceof test, so the method returns false.
        if (!(o instanceof ArchiveInfo)) {
            return false;
        }
        ArchiveInfo other = (ArchiveInfo) o;
        // File.equals compares path text without resolving it, so "a/b" and "a/./b" are not equal.
        return Objects.equals(displayText, other.displayText) && Objects.equals(destinationDir, other.destinationDir);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayText, destinationDir);
    }
}
