package app.action;

import com.ellarel.installer.api.StatusTypes;
import com.ellarel.installer.utils.NameUtils;

import java.util.List;

public abstract class ActionHandler {

    protected long startTime;
    /**
     * -1 means the end time has not been recorded yet.
     */
    protected long endTime = -1;

    public abstract ActionResult execute(List<NameValuePair[]> nparams, StatusTypes installer);

    public abstract void cancel();

    /**
     * The first call without a recorded end stamps it now. Later calls measure to that same
     * instant.
     */
    public NameUtils.ElapsedTime getElapsedTime() {

        if (endTime == -1) {
            endTime = System.currentTimeMillis();
        }
        return NameUtils.elapsed(endTime - startTime);
    }
}
