package com.ellarel.installer.data;

import java.util.Arrays;
import java.util.List;

/**
 * Operating system and bitness an element is meant for. Win, Lin and All stand for every
 * platform of a family, or for every platform.
 */
public enum Platform {
    WIN32(32, "nt"), WIN64(64, "nt64", "nt"), LIN32(32, "lin"), LIN64(64, "lin64", "lin"), Win(0), Lin(0), All(0);

    private final int osArch;
    private final List<String> directoryNames;

    Platform(int osArch, String... directoryNames) {
        this.osArch = osArch;
        this.directoryNames = Arrays.asList(directoryNames);
    }

    public int getOsArch() {
        return osArch;
    }

    /**
     * The names of the platform directories (the value of the #{Platform} macro), most specific
     * first.
     */
    public Iterable<String> getDirectoryNames() {
        return directoryNames;
    }
}
