// Replacement of the maker's library: the fields every business log bean has.
package kd.tmc.fbp.common.log.bean;

public class BaseLog {
    private String logType;
    private Long time;
    private String traceId;
    private String exception;
    private Long costTime;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    /** Milliseconds since the epoch. */
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    /** Milliseconds. */
    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }
}
