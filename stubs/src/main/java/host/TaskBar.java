// Stand-in for the host platform: the user's background task bar as the runner clicks it: the tasks it follows, a click on the latest runs its click class, a task's end its close-callback class.
package host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.JobFormInfo;

public final class TaskBar {
    /** The task bar's key for the runner: "click backgroundtask" clicks the latest task. */
    private static final String KEY = "backgroundtask";
    private static final Map<String, JobFormInfo> KNOWN = new LinkedHashMap<>();
    private static String latest;

    private TaskBar() {
    }

    /** Whether the bar already follows the task. */
    public static synchronized boolean isKnown(String taskId) {
        return KNOWN.containsKey(taskId);
    }

    /** The bar follows the task (the latest one). */
    public static synchronized void known(String taskId, JobFormInfo info) {
        KNOWN.put(taskId, info);
        latest = taskId;
    }

    /** A click on the task bar: the latest task's click class gets click (its source the task's JobFormInfo) on the task's parent page. */
    static boolean click(String key) {
        if (!KEY.equals(key)) {
            return false;
        }
        JobFormInfo info = latest == null ? null : KNOWN.get(latest);
        if (info == null) {
            throw new IllegalArgumentException("No background task");
        }
        if (info.getClickClassName() != null) {
            plugin(info.getClickClassName(), info).click(new EventObject(info));
        }
        return true;
    }

    /** The task closes when it ends: its close-callback class gets closedCallBack (with the task's data) on the task's parent page. */
    public static void close(String taskId, String data) {
        JobFormInfo info = KNOWN.get(taskId);
        CloseCallBack callBack = info == null ? null : info.getCloseCallBack();
        if (callBack != null && callBack.getClassName() != null) {
            AbstractFormPlugin p = plugin(callBack.getClassName(), info);
            p.closedCallBack(new ClosedCallBackEvent(p.getView(), callBack.getActionId(), data));
        }
    }

    private static AbstractFormPlugin plugin(String className, JobFormInfo info) {
        try {
            AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            p.setView(Forms.view(info.getParentPageId()));
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
