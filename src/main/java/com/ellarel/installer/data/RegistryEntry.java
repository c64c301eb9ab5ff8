package com.ellarel.installer.data;

import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A Windows registry value to create: hive, key path, value name, type and data, for a set of
 * platforms. The data may hold install path macros, replaced by replaceRuntimeMacros before the
 * value is written. Identity is the hive, key path and value name.
 */
public class RegistryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Registry value types.
     */
    public enum FieldType {
        REG_SZ
    }

    /**
     * Registry hives. FileAssoc marks a file association, written to the hive chosen at install
     * time.
     */
    public enum HKeyType {
        HKEY_LOCAL_MACHINE, HKEY_CURRENT_USER, FileAssoc
    }

    private String hkey;
    private String path;
    private String fieldName;
    private String fieldType = FieldType.REG_SZ.name();
    private String fieldValue;
    private boolean fileAssociation = false;
    private Set<Platform> platforms = new HashSet<Platform>();

    public RegistryEntry() {
    }

    public RegistryEntry(String fieldName, FieldType fieldType, String fieldValue, String path, HKeyType hkey,
            boolean fileAssociation) {
        this.fieldName = fieldName;
        this.fieldType = fieldType.name();
        this.fieldValue = fieldValue;
        this.path = path;
        this.hkey = hkey.name();
        this.fileAssociation = fileAssociation;
    }

    @XmlElement
    public String getHkey() {
        return hkey;
    }

    public void setHkey(String hkey) {
        this.hkey = hkey;
    }

    @XmlElement
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @XmlElement
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @XmlElement
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    @XmlElement
    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    @XmlAttribute
    public boolean isFileAssociation() {
        return fileAssociation;
    }

    public void setFileAssociation(boolean fileAssociation) {
        this.fileAssociation = fileAssociation;
    }

    @XmlElement(name = "platforms")
    public Set<Platform> getPlatforms() {
        return platforms;
    }

    /**
     * The key path without its last segment, e.g. "Software\Acme\Tool" gives "Software\Acme".
     */
    public String getTrimmedPath() {
        int i = path.lastIndexOf('\\');
        return i < 0 ? "" : path.substring(0, i);
    }

    /**
     * The last segment of the key path, e.g. "Software\Acme\Tool" gives "Tool".
     */
    public String getLeafOfPath() {
        return path.substring(path.lastIndexOf('\\') + 1);
    }

    /**
     * Replaces the install path macros in the value data.
     *
     * @param xInstallPath the xinstall directory of the module
     * @param installRoot the destination directory chosen by the user
     * @param productInstallPath the module's absolute destination path
     * @param imageRoot the directory holding the installer copy
     */
    public void replaceRuntimeMacros(String xInstallPath, String installRoot, String productInstallPath,
            String imageRoot) {
        fieldValue = RuntimeUtilities.replaceInstallPaths(fieldValue, imageRoot, installRoot, productInstallPath,
                xInstallPath, false);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hkey, path, fieldName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RegistryEntry other = (RegistryEntry) obj;
        return Objects.equals(hkey, other.hkey) && Objects.equals(path, other.path)
                && Objects.equals(fieldName, other.fieldName);
    }

    @Override
    public String toString() {
        return hkey + "\\" + path + "\\" + fieldName + "=" + fieldValue;
    }
}
