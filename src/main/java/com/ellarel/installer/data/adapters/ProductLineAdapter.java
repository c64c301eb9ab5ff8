package com.ellarel.installer.data.adapters;

import com.ellarel.installer.data.InstallData.ProductLine;
import com.ellarel.installer.data.ProductLineInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes the product line map of the install client info as a list of entries, each naming its
 * product line, and reads it back.
 */
public class ProductLineAdapter extends XmlAdapter<ProductLineAdapter.ProductLines, HashMap<ProductLine, ProductLineInfo>> {

    /** The XML form of the map. */
    public static class ProductLines {
        @XmlElement(name = "entry")
        public List<Entry> entries = new ArrayList<Entry>();
    }

    /** One product line and its info. */
    public static class Entry {
        @XmlAttribute
        public ProductLine productLine;
        @XmlElement
        public ProductLineInfo info;
    }

    @Override
    public HashMap<ProductLine, ProductLineInfo> unmarshal(ProductLines v) throws Exception {
        HashMap<ProductLine, ProductLineInfo> map = new HashMap<ProductLine, ProductLineInfo>();
        for (Entry e : v.entries) {
            map.put(e.productLine, e.info);
        }
        return map;
    }

    @Override
    public ProductLines marshal(HashMap<ProductLine, ProductLineInfo> v) throws Exception {
        ProductLines lines = new ProductLines();
        for (Map.Entry<ProductLine, ProductLineInfo> e : v.entrySet()) {
            Entry entry = new Entry();
            entry.productLine = e.getKey();
            entry.info = e.getValue();
            lines.entries.add(entry);
        }
        return lines;
    }
}
