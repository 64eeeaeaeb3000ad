// Stand-in for the host platform: follows a background task; tasks run at once here, so it reports the task's end (and closes it) when run.
package kd.bos.schedule.form;

import host.Records;
import host.TaskBar;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo info;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext ctx, JobFormInfo info, String taskId) {
        this.info = info;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        info.setTaskId(taskId);
        TaskBar.known(taskId, info);
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        if (task != null) {
            Records.add("background task finished: " + taskId + " " + task.getData());
            TaskBar.close(taskId, task.getData());
        }
    }
}
