/*
 * Plain mutable holder with no logic: every field starts null and changes only through its setter,
 * and no value is checked, so any field may stay null or blank when read.
 */
package kd.tmc.fcs.common.model;

/**
 * One safety-inspection anomaly to file as a bug.
 */
public class SafetyUpBugInfo {

    private String customer;

    /**
     * Kept as text; the class enforces no date format.
     */
    private String bizDate;

    private String srcBillEntityName;

    private String destBillEntityName;

    private String pushType;

    /**
     * The count is text, not a number, so nothing here checks that it parses or is non-negative.
     */
    private String count;

    /**
     * Free text set by the caller; the class neither parses nor validates it.
     */
    private String routId;

    /**
     * Stored as given, with no format check.
     */
    private String phone;

    /**
     * The only non-text field, a boxed Long, so it is null until setEntryId is called.
     */
    private Long entryId;

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getBizDate() {
        return bizDate;
    }

    public void setBizDate(String bizDate) {
        this.bizDate = bizDate;
    }

    public String getSrcBillEntityName() {
        return srcBillEntityName;
    }

    public void setSrcBillEntityName(String srcBillEntityName) {
        this.srcBillEntityName = srcBillEntityName;
    }

    public String getDestBillEntityName() {
        return destBillEntityName;
    }

    public void setDestBillEntityName(String destBillEntityName) {
        this.destBillEntityName = destBillEntityName;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getRoutId() {
        return routId;
    }

    public void setRoutId(String routId) {
        this.routId = routId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}
