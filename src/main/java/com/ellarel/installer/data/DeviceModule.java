package com.ellarel.installer.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A device module: a module of an edition that installs support for a device family.
 */
@XmlRootElement(name = "DeviceModule")
public class DeviceModule<T extends DeviceModule<T>> extends Module<T> {

    private static final long serialVersionUID = 1L;

    public DeviceModule() {
        this(null);
    }

    public DeviceModule(String refKey) {
        super(refKey);
    }
}
