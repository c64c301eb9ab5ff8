package com.ellarel.installer.data;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A software module: a module of an edition that installs software. It may need a device module
 * selected with it, and may name the Windows process that must not run while it is installed.
 */
@XmlRootElement(name = "SWModule")
public class SWModule<T extends SWModule<T>> extends Module<T> {

    private static final long serialVersionUID = 1L;

    private Boolean requiresDevice = false;
    private String windowsProcName;

    public SWModule() {
        this(null);
    }

    public SWModule(String refKey) {
        super(refKey);
    }

    @XmlAttribute
    public Boolean getRequiresDevice() {
        return requiresDevice;
    }

    public void setRequiresDevice(Boolean requiresDevice) {
        this.requiresDevice = requiresDevice;
    }

    @XmlElement
    public String getWindowsProcName() {
        return windowsProcName;
    }

    public void setWindowsProcName(String windowsProcName) {
        this.windowsProcName = windowsProcName;
    }
}
