/*
 * Mutable holder for one bill of the frequency and time-of-day checks, with one value for each
 * field ProPhetConfig.getSelectSrc selects apart from the reject field: id, bill number, date, and
 * the org and account ids.
 */
package kd.tmc.fcs.common.dao;

import java.util.Date;

/**
 * One bill in the frequency and time-of-day checks.
 */
public class ProPhetInfo {

    private Long id;

    private String billNo;

    /**
     * A java.util.Date, so it carries the time of day as well as the day.
     */
    private Date srcDate;

    private Long srcOrgId;

    private Long srcAcctBankId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getSrcDate() {
        return srcDate;
    }

    public void setSrcDate(Date srcDate) {
        this.srcDate = srcDate;
    }

    public Long getSrcOrgId() {
        return srcOrgId;
    }

    public void setSrcOrgId(Long srcOrgId) {
        this.srcOrgId = srcOrgId;
    }

    public Long getSrcAcctBankId() {
        return srcAcctBankId;
    }

    public void setSrcAcctBankId(Long srcAcctBankId) {
        this.srcAcctBankId = srcAcctBankId;
    }
}
