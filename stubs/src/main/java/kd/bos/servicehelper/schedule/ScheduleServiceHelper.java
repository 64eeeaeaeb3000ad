// Stand-in for the host platform: the scheduler; a dispatched job runs at once and its TaskInfo is kept.
package kd.bos.servicehelper.schedule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import host.Records;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Keeps each task's fed-back data as JSON under a generated id.
 */
public final class ScheduleServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private ScheduleServiceHelper() {
    }

    /** Runs the job's task class now and returns the new task's id. */
    public static String dispatch(JobInfo job) {
        String taskId = "task-" + NEXT_ID.getAndIncrement();
        String className = job.getTaskClassname();
        Records.add("task " + className + " dispatched as " + taskId);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + className + ": " + e, e);
        }
        // The task runs on the caller's thread before dispatch returns; the platform runs it
        // asynchronously.
        task.execute(RequestContext.get(), job.getParams());
        Map<String, Object> data = new LinkedHashMap<>();
        if (task.getCustomData() != null) {
            data.putAll(task.getCustomData());
        }
        TASKS.put(taskId, new TaskInfo(JSON.toJSONString(data), System.currentTimeMillis()));
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
