/*
 * Declares a callback for expanded-state changes plus a void getInstance method.
 */
package callbacks;

public interface CollapseCallback {
    public void onExpandedChanged(boolean isExpanded);

    public void getInstance();
}
