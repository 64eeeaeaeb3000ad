/*
 * Serializable outcome of comparing one bill with a similar one: both bills' ids and numbers, the
 * description, the business text of each side, the similarity score and any error detail. It is a
 * plain holder with getters and setters and no logic of its own.
 */
package kd.tmc.fcs.mservice.similarity;

import java.io.Serializable;

public class DiagnosisResult implements Serializable {

    private static final long serialVersionUID = -2944864530788220150L;

    /**
     * Ids are boxed Longs, so an unset id reads as null rather than zero.
     */
    private Long billId;

    private String billNumber;

    private Long similarBillId;

    private String similarBillNumber;

    private String desc;

    private String business;

    private String similarBusiness;

    /**
     * Starts at -1, so getSimilarity returns -1 until setSimilarity is called, which marks a
     * result that never received a score.
     */
    private double similarity = -1;

    private String errorDetail;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Long getSimilarBillId() {
        return similarBillId;
    }

    public void setSimilarBillId(Long similarBillId) {
        this.similarBillId = similarBillId;
    }

    public String getSimilarBillNumber() {
        return similarBillNumber;
    }

    public void setSimilarBillNumber(String similarBillNumber) {
        this.similarBillNumber = similarBillNumber;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }

    public String getSimilarBusiness() {
        return similarBusiness;
    }

    public void setSimilarBusiness(String similarBusiness) {
        this.similarBusiness = similarBusiness;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
