package com.ellarel.installer.data;

import java.io.Serializable;

/**
 * A key into the language bundles, with optional MessageFormat arguments. Arguments stored in the
 * key take the place of those given to LocaleManager.
 */
public abstract class LanguageBundleKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String key;
    private Object[] args;

    protected LanguageBundleKey(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object... args) {
        this.args = args;
    }

    @Override
    public String toString() {
        return key;
    }
}
