// Stand-in for the host platform: the user's background task bar (the tasks it shows are recorded).
package kd.bos.schedule.form;

import java.util.HashSet;
import java.util.Set;

import host.Records;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {
    private static final Set<String> KNOWN = new HashSet<>();

    private TaskClientProxy() {
    }

    /** Whether a monitor already follows the task. */
    public static synchronized boolean isExistTask(String taskId) {
        return KNOWN.contains(taskId);
    }

    static synchronized void known(String taskId) {
        KNOWN.add(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo info, TaskInfo task) {
        Records.add("background task shown: " + info.getJobInfo().getTaskClassname());
    }
}
