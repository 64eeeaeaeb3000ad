package kd.tmc.fcs.common.enums;

/**
 * Task type of a schedule proposal (field tasktype of fcs_schedule_proposal): a business
 * operation or a scheduled job.
 */
public enum ScheduleTaskTypeEnum {

    OPERATION("operation"),
    JOB("job");

    private final String value;

    ScheduleTaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOperation(String taskType) {
        return OPERATION.value.equals(taskType);
    }

    public static boolean isJob(String taskType) {
        return JOB.value.equals(taskType);
    }
}
