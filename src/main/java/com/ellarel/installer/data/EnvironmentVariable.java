package com.ellarel.installer.data;

import javax.xml.bind.annotation.XmlElement;

/**
 * An environment variable written into a module's settings file. The refKey is the variable
 * name; the value may hold install path macros.
 */
public class EnvironmentVariable extends IDataElementWithPlatform<EnvironmentVariable> {

    private static final long serialVersionUID = 1L;

    private String value;

    public EnvironmentVariable() {
        this((String) null);
    }

    public EnvironmentVariable(String refKey) {
        super(refKey);
    }

    @XmlElement
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getName(Object... args) {
        // Variables are named by refKey, not by a localized NAME string.
        return getRefKey();
    }

    @Override
    public void setDeepHasChanged(boolean hasChanged) {
        super.setHasChanged(hasChanged);
    }

    @Override
    public void setDeepSaveRoot(String saveRoot) {
        super.setSaveRoot(saveRoot);
    }
}
