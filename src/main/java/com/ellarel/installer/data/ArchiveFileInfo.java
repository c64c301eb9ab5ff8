/*
 * Describes one archived file as an immutable value whose three fields are set once in the
 * constructor and compared together, so entries with the same path, size and checksum collapse to
 * one in hash-based collections.
 */
package com.ellarel.installer.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * One file inside an archive: its path relative to the destination, its size and its checksum.
 */
public class ArchiveFileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final Long size;
    private final String checksum;

    public ArchiveFileInfo(String path, Long size, String checksum) {
        this.path = path;
        this.size = size;
        this.checksum = checksum;
    }

    public String getPath() {
        return path;
    }

    public Long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always share a hash;
        // null fields are allowed here and in equals.
        return Objects.hash(path, size, checksum);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ArchiveFileInfo other = (ArchiveFileInfo) obj;
        return Objects.equals(path, other.path) && Objects.equals(size, other.size)
                && Objects.equals(checksum, other.checksum);
    }
}
