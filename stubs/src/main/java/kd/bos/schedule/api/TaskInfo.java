// Stand-in for the host platform: the state of a dispatched task.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String data;
    private final long endTime;

    public TaskInfo(String data, long endTime) {
        this.data = data;
        this.endTime = endTime;
    }

    /** JSON of the task's data; "status" "1" means finished. */
    public String getData() {
        return data;
    }

    public long getEndTime() {
        return endTime;
    }
}
