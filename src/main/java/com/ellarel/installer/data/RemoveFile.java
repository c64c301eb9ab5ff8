package com.ellarel.installer.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A file to remove from a module's destination directory; the refKey is its path relative to
 * that directory. No platform means every platform.
 */
@XmlRootElement(name = "RemoveFile")
public class RemoveFile extends IDataElementWithPlatform<RemoveFile> {

    private static final long serialVersionUID = 1L;

    public RemoveFile() {
        this((String) null);
    }

    public RemoveFile(String refKey) {
        super(refKey);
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
