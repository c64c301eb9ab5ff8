package app.errors;

/**
 * Messages that can be sent to a running singleton frame.
 */
public interface SingletonMessages {

    /**
     * Each value is one text line that handleMessage receives unchanged.
     */
    public String REFRESH = "REFRESH";

    public String VISIBLE = "VISIBLE";

    public String SHUTDOWN = "SHUTDOWN";

}
