/*
 * Plain mutable holder with no logic: each field starts null and changes only through its setter,
 * with no checks or conversion.
 */
package kd.tmc.fcs.common.model;

/**
 * One bill's paying account, receiving account and amount (amount kept as its exact text).
 */
public class RiskAmountBean {

    /**
     * Boxed Long, so an unset id stays null.
     */
    private Long id;

    private String billNo;

    private String payAccount;

    private String recAccount;

    /**
     * Because the amount is text, two amounts equal in value, such as 1.0 and 1.00, are different
     * strings.
     */
    private String amount;

    private String entity;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getPayAccount() {
        return payAccount;
    }

    public void setPayAccount(String payAccount) {
        this.payAccount = payAccount;
    }

    public String getRecAccount() {
        return recAccount;
    }

    public void setRecAccount(String recAccount) {
        this.recAccount = recAccount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
