/*
 * Mutable holder for one bill of the counterparty relationship checks: its id, bill number, org id
 * and a relation value.
 */
package kd.tmc.fcs.common.dao;

/**
 * One bill in the counterparty relationship checks.
 */
public class RelationShipInfo {

    private Long id;

    private String billNo;

    private Long srcOrgId;

    /**
     * Held as text, while the org is held by its Long id; each field stays null until its setter
     * is called.
     */
    private String srcRelation;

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

    public Long getSrcOrgId() {
        return srcOrgId;
    }

    public void setSrcOrgId(Long srcOrgId) {
        this.srcOrgId = srcOrgId;
    }

    public String getSrcRelation() {
        return srcRelation;
    }

    public void setSrcRelation(String srcRelation) {
        this.srcRelation = srcRelation;
    }
}
