// Stand-in for the host platform: the user's background task bar: the tasks it shows are recorded; a click on a task runs its click class, its close its close-callback class.
package kd.bos.schedule.form;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Forms;
import host.Records;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {
    /** The task bar's key for the runner: "click backgroundtask [taskId]" clicks a task (the latest without an id). */
    public static final String KEY = "backgroundtask";
    private static final Map<String, JobFormInfo> KNOWN = new LinkedHashMap<>();
    private static String latest;

    private TaskClientProxy() {
    }

    /** Whether a monitor already follows the task. */
    public static synchronized boolean isExistTask(String taskId) {
        return KNOWN.containsKey(taskId);
    }

    static synchronized void known(String taskId, JobFormInfo info) {
        info.setTaskId(taskId);
        KNOWN.put(taskId, info);
        latest = taskId;
    }

    public static void addTask(IFormView view, JobFormInfo info, TaskInfo task) {
        Records.add("background task shown: " + info.getJobInfo().getTaskClassname());
    }

    /** A click on the task bar: the task's click class gets click (its source the task's JobFormInfo) on the task's parent page. */
    public static boolean click(String key, String taskId) {
        if (!KEY.equals(key)) {
            return false;
        }
        JobFormInfo info = KNOWN.get(taskId == null ? latest : taskId);
        if (info == null) {
            throw new IllegalArgumentException("No background task " + (taskId == null ? "" : taskId));
        }
        if (info.getClickClassName() != null) {
            plugin(info.getClickClassName(), info).click(new EventObject(info));
        }
        return true;
    }

    /** The task closes when it ends: its close-callback class gets closedCallBack (with the task's data) on the task's parent page. */
    static void close(String taskId, String data) {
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
