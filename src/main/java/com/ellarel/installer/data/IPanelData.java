package com.ellarel.installer.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One page of the install wizard: the page class to build, the refKey of its texts and its
 * position.
 */
public class IPanelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String refKey;
    private String guiClassName;
    private Integer order;

    @XmlAttribute
    public String getRefKey() {
        return refKey;
    }

    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }

    @XmlAttribute
    public String getGuiClassName() {
        return guiClassName;
    }

    public void setGuiClassName(String guiClassName) {
        this.guiClassName = guiClassName;
    }

    @XmlAttribute
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
