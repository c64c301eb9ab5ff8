/*
 * Holds one script's settings as a platform-filtered install data element bound from XML. The
 * executable and working directory are child elements, the three Boolean flags are attributes, and
 * the arguments are arg elements inside an args wrapper. The flags default to false, so a script
 * whose attributes are missing runs in the foreground, needs no user input and does not abort on
 * failure.
 */
package com.ellarel.installer.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A script run before or after the extraction: the executable, the directory it runs in, its
 * arguments (install path macros allowed) and how a failure is handled. The failure message map
 * gives the text shown for an exit code.
 */
@XmlRootElement(name = "Script")
public class Script extends IDataElementWithPlatform<Script> {

    private static final long serialVersionUID = 1L;

    private String executable;
    private String execIn;
    /**
     * No setter: arguments are added through getArgs() and kept in the order written.
     */
    private List<String> args = new ArrayList<String>();
    private Boolean runInBg = false;
    private Boolean abortOnFailure = false;
    private Boolean requiresUserInteraction = false;
    /**
     * Keyed by process exit code; an exit code with no entry gets null from get, so a caller needs
     * its own fallback text.
     */
    private Map<Integer, String> failureMessageMap = new HashMap<Integer, String>();

    public Script() {
        this((String) null);
    }

    public Script(String refKey) {
        super(refKey);
    }

    @XmlElement
    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    @XmlElement
    public String getExecIn() {
        return execIn;
    }

    public void setExecIn(String execIn) {
        this.execIn = execIn;
    }

    /**
     * The wrapper and item names make the list appear as one args element holding one arg element
     * per argument.
     */
    @XmlElementWrapper(name = "args")
    @XmlElement(name = "arg")
    public List<String> getArgs() {
        return args;
    }

    @XmlAttribute
    public Boolean getRunInBg() {
        return runInBg;
    }

    public void setRunInBg(Boolean runInBg) {
        this.runInBg = runInBg;
    }

    @XmlAttribute
    public Boolean getAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(Boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    @XmlAttribute
    public Boolean getRequiresUserInteraction() {
        return requiresUserInteraction;
    }

    public void setRequiresUserInteraction(Boolean requiresUserInteraction) {
        this.requiresUserInteraction = requiresUserInteraction;
    }

    /**
     * setFailureMessageMap can replace this default empty map, including with null.
     */
    @XmlElement
    public Map<Integer, String> getFailureMessageMap() {
        return failureMessageMap;
    }

    public void setFailureMessageMap(Map<Integer, String> failureMessageMap) {
        this.failureMessageMap = failureMessageMap;
    }

    /**
     * Sets only this element's own changed flag; no child elements are visited.
     */
    @Override
    public void setDeepHasChanged(boolean hasChanged) {
        super.setHasChanged(hasChanged);
    }

    /**
     * As with setDeepHasChanged, only this element's own save root is set.
     */
    @Override
    public void setDeepSaveRoot(String saveRoot) {
        super.setSaveRoot(saveRoot);
    }
}
