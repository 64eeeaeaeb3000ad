// Stand-in for the host platform: the user's background task bar: the tasks it shows are recorded (the runner's side is host.TaskBar).
package kd.bos.schedule.form;

import host.Records;
import host.TaskBar;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {

    private TaskClientProxy() {
    }

    /** Whether a monitor already follows the task. */
    public static boolean isExistTask(String taskId) {
        return TaskBar.isKnown(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo info, TaskInfo task) {
        Records.add("background task shown: " + info.getJobInfo().getTaskClassname());
    }
}
