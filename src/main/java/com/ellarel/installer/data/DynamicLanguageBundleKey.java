package com.ellarel.installer.data;

/**
 * A key built at run time, e.g. from an element's refKey and a UIElementKey suffix.
 */
public class DynamicLanguageBundleKey extends LanguageBundleKey {

    private static final long serialVersionUID = 1L;

    public DynamicLanguageBundleKey(String key, Object... args) {
        super(key, args);
    }
}
