/*
 * Serializable value object that carries one risk check result: eight private fields, each exposed
 * through a plain getter and setter with no validation or derived logic, so every field stays null
 * until its setter is called.
 */
package kd.tmc.fcs.common.model;

import java.io.Serializable;

public class RiskItemResult implements Serializable {

    /**
     * Pinning the stream identifier keeps serialized instances readable after recompiling;
     * changing it makes previously serialized objects fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8479228907894806776L;

    private String dataType;

    /**
     * Boxed Long, so getBillId returns null when no id was set, and unboxing it to long without a
     * check throws NullPointerException.
     */
    private Long billId;

    private String billNo;

    private String typeName;

    private String errorDesc;

    private String errorDescDetail;

    private String controlModel;

    private String screenItem;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getErrorDescDetail() {
        return errorDescDetail;
    }

    public void setErrorDescDetail(String errorDescDetail) {
        this.errorDescDetail = errorDescDetail;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getControlModel() {
        return controlModel;
    }

    public void setControlModel(String controlModel) {
        this.controlModel = controlModel;
    }

    public String getScreenItem() {
        return screenItem;
    }

    public void setScreenItem(String screenItem) {
        this.screenItem = screenItem;
    }

}
