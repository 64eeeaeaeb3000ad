// Replacement of the maker's library: the log bean of one repeat-control check of a target bill.
package kd.tmc.fbp.common.log.bean;

public class RepeatCtrlLog extends BaseLog {
    private Long repeatset;
    private String sourceBillType;
    private Long sourceBillId;
    private String destBillType;
    private Long destBillId;
    private String checkresult;

    /** The pk of the fcs_checkctrl scheme that matched. */
    public Long getRepeatset() {
        return repeatset;
    }

    public void setRepeatset(Long repeatset) {
        this.repeatset = repeatset;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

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

    public String getCheckresult() {
        return checkresult;
    }

    public void setCheckresult(String checkresult) {
        this.checkresult = checkresult;
    }
}
