package app.net;

/**
 * Generic callback interface.
 *
 */
public interface Callback {
    public void invoke();
}
