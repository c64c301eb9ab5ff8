package app.action;

import com.ellarel.installer.api.StatusTypes;
import com.ellarel.installer.utils.LogConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Base for actions submitted to an executor. The name/value pairs are the action's parameters, and
 * they are indexed by name once, at construction.
 */
abstract class AbstractAction<T> implements Serializable, Callable < T > {

    private final static Logger log = LogConfig.getLogger("com.ellarel.installer.action.AbstractAction");
    private static final long serialVersionUID = 971290212686736534L;
    protected final NameValuePair[] pairs;
    protected final StatusTypes installer;
    protected final Map<String, NameValuePair> pairsByName;
    private final boolean required;
    protected static boolean disabled = false;
    protected ActionType type;

    AbstractAction(ActionType type, StatusTypes installer, NameValuePair... pairs) {
        this(type, false, installer, pairs);
    }

    AbstractAction(ActionType type, boolean required, StatusTypes installer, NameValuePair... pairs) {
        this.type = type;
        this.required = required;
        this.pairs = pairs;
        this.installer = installer;
        this.pairsByName = buildPairMap(this.pairs);
    }

    @Override
    public String toString() {
        return this.type.name();
    }

    public ActionType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * A null array yields an empty immutable map. Null pairs and pairs with a null name are logged
     * and skipped. When two pairs share a name, the later one wins.
     */
    private static Map<String, NameValuePair> buildPairMap(NameValuePair... pairs) {

        if (pairs == null) {
            return Collections.emptyMap();
        }
        Map<String, NameValuePair> map = new HashMap<>(pairs.length);

        if (pairs != null)
            for (NameValuePair p : pairs) {
                if (p == null || p.getName() == null) {
                    log.error("NameValuePair is null, ignoring");
                } else {
                    map.put(p.getName(), p);
                }
            }

        return map;
    }

    /**
     * Returns null both for an absent key and for a pair whose value is null, so callers cannot
     * tell these apart.
     */
    public Object getValue(String key) {
        NameValuePair p = pairsByName.get(key);
        if (p != null) {
            return p.getValue();
        } else {
            return null;
        }
    }

}
