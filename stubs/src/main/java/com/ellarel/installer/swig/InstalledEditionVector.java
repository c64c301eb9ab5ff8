package com.ellarel.installer.swig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native vector of installed editions (Windows registry only).
 */
public class InstalledEditionVector {
    private final List<InstalledEditionInfo> items = new ArrayList<InstalledEditionInfo>();

    public boolean isEmpty() { return items.isEmpty(); }
    public long size() { return items.size(); }
    public InstalledEditionInfo get(int i) { return items.get(i); }
    public void add(InstalledEditionInfo e) { items.add(e); }
}
