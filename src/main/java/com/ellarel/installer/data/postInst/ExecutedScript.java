package com.ellarel.installer.data.postInst;

import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.Script;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A script recorded as executed in the installation record: the script's refKey and the refKey of
 * the package or module it ran for. Two records of the same script are equal.
 */
public class ExecutedScript {

    private String scriptRefKey;
    private String source;

    public ExecutedScript() {
    }

    /**
     * @param source the refKey of the package or module the script ran for
     * @param scriptDecorator the executed script
     */
    public ExecutedScript(String source, IDataEltDecorator<Script> scriptDecorator) {
        this.source = source;
        setScriptDecorator(scriptDecorator);
    }

    @XmlAttribute
    public String getScriptRefKey() {
        return scriptRefKey;
    }

    public void setScriptRefKey(String scriptRefKey) {
        this.scriptRefKey = scriptRefKey;
    }

    @XmlAttribute
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setScriptDecorator(IDataEltDecorator<Script> scriptDecorator) {
        if (scriptDecorator != null && scriptDecorator.getElement() != null) {
            this.scriptRefKey = scriptDecorator.getElement().getRefKey();
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(scriptRefKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(scriptRefKey, ((ExecutedScript) obj).scriptRefKey);
    }
}
