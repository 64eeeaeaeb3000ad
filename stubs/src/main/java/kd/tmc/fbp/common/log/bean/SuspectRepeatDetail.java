// Replacement of the maker's library: one repeated bill in a suspect-repeat log.
package kd.tmc.fbp.common.log.bean;

public class SuspectRepeatDetail {
    private String destBillType;
    private Long destBillId;
    private String destNumber;

    public String getDestBillType() {
        return destBillType;
    }

    public void setDestBillType(String destBillType) {
        this.destBillType = destBillType;
    }

    public Long getDestBillId() {
        return destBillId;
    }

    public void setDestBillId(Long destBillId) {
        this.destBillId = destBillId;
    }

    public String getDestNumber() {
        return destNumber;
    }

    public void setDestNumber(String destNumber) {
        this.destNumber = destNumber;
    }
}
