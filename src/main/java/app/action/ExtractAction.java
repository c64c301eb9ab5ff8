/*
 * Holds an action's type, listener and name/value parameters, and lets subclasses look up
 * parameter values by name. Subclasses implement call, which does the work when an executor runs
 * them.
 */
package app.action;

import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.utils.LogUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * Base for actions submitted to an executor. The parameters are indexed by name once, at
 * construction.
 */
public abstract class ExtractAction implements Serializable, Callable<ExtractResult> {

    private final static Logger log = LogUtils.getLogger("com.ellarel.installer.action.ExtractAction");
    private static final long serialVersionUID = 971290212686736534L;
    protected final Parameter[] pairs;
    protected final InstallListener installListener;
    protected final Map<String, Parameter> pairsByName;
    /**
     * Set only through the four-argument constructor; the shorter one passes false, and isValid
     * reports this flag.
     */
    private final boolean required;
    protected static boolean disabled = false;
    protected ActionType type;

    ExtractAction(ActionType type, InstallListener installListener, Parameter... pairs) {
        this(type, false, installListener, pairs);
    }

    ExtractAction(ActionType type, boolean required, InstallListener installListener, Parameter... pairs) {
        this.type = type;
        this.required = required;
        this.pairs = pairs;
        this.installListener = installListener;
        this.pairsByName = buildPairMap(this.pairs);
    }

    @Override
    public String toString() {
        return this.type.name();
    }

    public ActionType getActionType() {
        return type;
    }

    public boolean isValid() {
        return required;
    }

    private static Map<String, Parameter> buildPairMap(Parameter... pairs) {

        // A null array yields an empty, unmodifiable map, so every lookup returns null.
        if (pairs == null) {
            return Collections.emptyMap();
        }
        Map<String, Parameter> map = new HashMap<>(pairs.length);

        if (pairs != null)
            for (Parameter p : pairs) {
                if (p == null || p.getName() == null) {
                    log.error("Parameter is null, ignoring");
                } else {
                    // Null entries and unnamed parameters are skipped; when two share a name the
                    // later one wins.
                    map.put(p.getName(), p);
                }
            }

        return map;
    }

    /**
     * Returns null both for an unknown key and for a parameter whose value is null.
     */
    public Object getParameter(String key) {
        Parameter p = pairsByName.get(key);
        if (p != null) {
            return p.getValue();
        } else {
            return null;
        }
    }

}
