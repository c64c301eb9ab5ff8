/*
 * Groups wizard pages for one install type, read from an XML attribute, with the pages bound to
 * repeated panel elements.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallConsts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The wizard pages shown for one install type.
 */
public class InstallGUIPanels implements Serializable {

    private static final long serialVersionUID = 1L;

    private InstallConsts.InstallType installType;
    /**
     * Has no setter, so the XML binding and callers fill it through getPanels(); nothing here
     * sorts the pages by their order attribute.
     */
    private List<IPanelData> panels = new ArrayList<IPanelData>();

    @XmlAttribute
    public InstallConsts.InstallType getInstallType() {
        return installType;
    }

    public void setInstallType(InstallConsts.InstallType installType) {
        this.installType = installType;
    }

    @XmlElement(name = "panel")
    public List<IPanelData> getPanels() {
        return panels;
    }
}
