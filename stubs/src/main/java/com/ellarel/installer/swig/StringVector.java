package com.ellarel.installer.swig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native string vector.
 */
public class StringVector {
    private final List<String> items = new ArrayList<String>();

    public long size() { return items.size(); }
    public String get(int i) { return items.get(i); }
    public void add(String s) { items.add(s); }
}
