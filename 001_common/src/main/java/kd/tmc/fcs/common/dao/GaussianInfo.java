/*
 * Mutable holder for one bill of the large-amount check, with one value for each field that
 * GaussianConfig.getSelectSrc can select: id, bill number, amount, org and account ids, and the
 * reject-account value.
 */
package kd.tmc.fcs.common.dao;

import java.math.BigDecimal;

/**
 * One bill in the large-amount check.
 */
public class GaussianInfo {

    private Long id;

    private String billNo;

    private BigDecimal srcAmount;

    /**
     * Ids are Long objects, so a bill without that reference can hold null.
     */
    private Long srcOrgId;

    private Long srcAcctBankId;

    /**
     * Kept as plain text, unlike the org and the account, which are held by their ids.
     */
    private String rejAcctBank;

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

    public BigDecimal getSrcAmount() {
        return srcAmount;
    }

    public void setSrcAmount(BigDecimal srcAmount) {
        this.srcAmount = srcAmount;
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

    public void setRejAcctBank(String rejAcctBank) {
        this.rejAcctBank = rejAcctBank;
    }
}
