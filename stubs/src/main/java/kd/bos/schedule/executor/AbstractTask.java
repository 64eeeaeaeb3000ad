// Stand-in for the host platform: the base class of a scheduled task.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /** Hands data back to whoever watches the task; it becomes the task's data. */
    protected void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** The data the task handed back, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
