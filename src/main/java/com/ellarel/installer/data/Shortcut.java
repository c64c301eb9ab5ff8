/*
 * Holds one shortcut's settings as a platform-filtered install data element bound from XML. The
 * placement and the three boolean flags are attributes, and the target, icon, start directory and
 * sub folder are child elements. The arguments are arg elements inside an args wrapper. The label
 * and description are not stored here.
 */
package com.ellarel.installer.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A shortcut to create for a module or the installer: where it goes (desktop, program folder or
 * both), its target, arguments, icon and start directory (install path macros allowed), and an
 * optional sub folder of the program group. The label and description come from the element's
 * localized name and description.
 */
@XmlRootElement(name = "Shortcut")
public class Shortcut extends IDataElementWithPlatform<Shortcut> {

    private static final long serialVersionUID = 1L;

    /**
     * Where a shortcut is placed.
     */
    public enum ShortcutType {
        /**
         * AutoStart is one of the placement values; the boolean autoStart field below is stored
         * independently of it, and nothing in this class keeps the two in step.
         */
        Desktop, ProgramFolder, DesktopAndProgramFolder, AutoStart
    }

    /**
     * Defaults to ProgramFolder, so a shortcut read without a shortcutType attribute keeps that
     * placement.
     */
    private ShortcutType shortcutType = ShortcutType.ProgramFolder;
    private String target;
    /**
     * No setter: arguments are added through getArgs() and kept in written order inside the args
     * wrapper.
     */
    private List<String> args = new ArrayList<String>();
    private String iconFile;
    private String startIn;
    /**
     * Null when no subFolder element is given, meaning no sub folder is named.
     */
    private String subFolder;
    /**
     * Primitive booleans, unlike Script's Boolean flags, so a missing attribute leaves false and
     * these values can never be null.
     */
    private boolean autoStart = false;
    private boolean runMinimized = false;
    private boolean remoteInstall = false;

    public Shortcut() {
        this((String) null);
    }

    public Shortcut(String refKey) {
        super(refKey);
    }

    @XmlAttribute
    public ShortcutType getShortcutType() {
        return shortcutType;
    }

    public void setShortcutType(ShortcutType shortcutType) {
        this.shortcutType = shortcutType;
    }

    @XmlElement
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @XmlElementWrapper(name = "args")
    @XmlElement(name = "arg")
    public List<String> getArgs() {
        return args;
    }

    @XmlElement
    public String getIconFile() {
        return iconFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    @XmlElement
    public String getStartIn() {
        return startIn;
    }

    public void setStartIn(String startIn) {
        this.startIn = startIn;
    }

    @XmlElement
    public String getSubFolder() {
        return subFolder;
    }

    public void setSubFolder(String subFolder) {
        this.subFolder = subFolder;
    }

    @XmlAttribute
    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @XmlAttribute
    public boolean isRunMinimized() {
        return runMinimized;
    }

    public void setRunMinimized(boolean runMinimized) {
        this.runMinimized = runMinimized;
    }

    @XmlAttribute
    public boolean isRemoteInstall() {
        return remoteInstall;
    }

    public void setRemoteInstall(boolean remoteInstall) {
        this.remoteInstall = remoteInstall;
    }

    /**
     * Sets only this element's own changed flag, since a shortcut has no child elements to visit.
     */
    @Override
    public void setDeepHasChanged(boolean hasChanged) {
        super.setHasChanged(hasChanged);
    }

    /**
     * Sets only this element's own save root.
     */
    @Override
    public void setDeepSaveRoot(String saveRoot) {
        super.setSaveRoot(saveRoot);
    }
}
