// Replacement of the maker's library: the log bean of a task execution (summary or per bill).
package kd.tmc.fbp.common.log.bean;

public class TaskExecLog extends BaseLog {
    private String taskNumber;
    private String taskName;
    private String operatekey;
    private String operateName;
    private String mainEntity;
    private Long sumLogId;
    private Boolean sumLog;
    private Long bizBillId;
    private String bizBillno;
    private String result;
    private Long exceptionReceiver;
    private Long executor;
    private String exestatus;
    private Long endTime;

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getOperatekey() {
        return operatekey;
    }

    public void setOperatekey(String operatekey) {
        this.operatekey = operatekey;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public Long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(Long sumLogId) {
        this.sumLogId = sumLogId;
    }

    public Boolean getSumLog() {
        return sumLog;
    }

    public void setSumLog(Boolean sumLog) {
        this.sumLog = sumLog;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getBizBillno() {
        return bizBillno;
    }

    public void setBizBillno(String bizBillno) {
        this.bizBillno = bizBillno;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Long getExceptionReceiver() {
        return exceptionReceiver;
    }

    public void setExceptionReceiver(Long exceptionReceiver) {
        this.exceptionReceiver = exceptionReceiver;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public String getExestatus() {
        return exestatus;
    }

    public void setExestatus(String exestatus) {
        this.exestatus = exestatus;
    }

    /** Milliseconds since the epoch. */
    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
