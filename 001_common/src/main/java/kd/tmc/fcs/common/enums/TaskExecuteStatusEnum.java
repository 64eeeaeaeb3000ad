package kd.tmc.fcs.common.enums;

/**
 * Execution status of a task log.
 */
public enum TaskExecuteStatusEnum {

    SUCCESS("success"),
    FAIL("fail");

    private final String value;

    TaskExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
