/*
 * Base for tasks that run a batch of parameter sets and report how long the run took.
 */
package app.action;

import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.util.List;

public abstract class ActionHandler {

    protected long startTime;
    protected long endTime = -1;

    public abstract ExtractResult execute(List<Parameter[]> nparams, InstallListener installer);

    public abstract void cancel();

    public TextTimeVersionUtils.Duration getElapsedTime() {

        // An unset end time is stamped now, so later calls return the same frozen duration.
        if (endTime == -1) {
            endTime = System.currentTimeMillis();
        }
        return TextTimeVersionUtils.toDuration(endTime - startTime);
    }
}
