/*
 * Turns one risk-check item configuration into similarity-diagnosis settings:
 * loadFromDynamicObject copies the bill number, check way and similarity threshold into each
 * BillTextDiagConfig, then feeds every param row of a filter entry through setByParam, which maps
 * a param key to the matching field-name property. For the content check way only the first filter
 * entry is read and one config results; for any other check way each filter entry yields its own
 * config with its object number, condition and scope. The objects are serializable value holders
 * read back through getters.
 */
package kd.tmc.fcs.mservice.similarity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fcs.common.enums.RiskCheckScopeEnum;

public class BillTextDiagConfig implements Serializable {

    private static final long serialVersionUID = 7635181506236293519L;

    //单据/内容
    private String scope;

    //相似度
    private double threshold;

    /**
     * Number of the bill the item applies to, taken from the item's appbill reference and shared
     * by every config the item yields.
     */
    private String billNumber;
    //对象编码
    private String checkNumber;
    //业务参数所属单据编码
    private String companyNumber;
    //单据过滤条件
    private String filterCondition;
    //过滤条件范围
    private String objectScope;

    //事由
    private String billDescField;
    /**
     * These four field names come from the company, checkcompany, companyname and business params
     * respectively; business also sets companyNumber from its parambill.
     */
    private String billCompanyField;
    private String checkCompanyField;
    private String companyField;
    private String companyBusinessField;

    //账户/账号
    private String billAcctField;
    /**
     * Set by the checkaccount param, the counterpart of billAcctField, which the accountbank param
     * sets.
     */
    private String checkAcctField;

    /**
     * Set by the banknum and opbanknum params.
     */
    private String billBankNumField;
    private String billOpBankNumField;

    /**
     * Set by the checkbanknum and checkopbanknum params.
     */
    private String checkBankNumField;
    private String checkOpBankNumField;

    /**
     * Builds the list from the item row; the threshold is the similarity decimal narrowed to
     * double, so 0.85 stays 0.85, and any field with no matching param row stays null.
     */
    public static List<BillTextDiagConfig> loadFromDynamicObject(DynamicObject itemConfig) {
        List<BillTextDiagConfig> configList = new ArrayList<>(10);
        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
        String checkWay = itemConfig.getString("checkway");
        double threshold = itemConfig.getBigDecimal("similarity").doubleValue();
        // Calling equals on the enum value keeps a null checkway on the per-filter branch instead
        // of failing here.
        if (RiskCheckScopeEnum.CONTENT.getValue().equals(checkWay)) {
            BillTextDiagConfig config = new BillTextDiagConfig();
            config.setScope(checkWay);
            config.setThreshold(threshold);
            config.setBillNumber(billNumber);
            // Only the first filter entry's params are used, checkNumber, filterCondition and
            // objectScope stay null on this path, and an empty filter collection makes get(0)
            // throw.
            DynamicObjectCollection params = itemConfig.getDynamicObjectCollection("filterentry")
                    .get(0)
                    .getDynamicObjectCollection("paramentry");
            params.forEach(config::setByParam);
            configList.add(config);
        } else {
            // An empty filter collection yields an empty list.
            DynamicObjectCollection filterList = itemConfig.getDynamicObjectCollection("filterentry");
            for (DynamicObject filter : filterList) {
                BillTextDiagConfig config = new BillTextDiagConfig();
                config.setScope(checkWay);
                config.setThreshold(threshold);
                config.setBillNumber(billNumber);
                // Each filter names its comparison object through the flobject reference;
                // condition and scope are copied as strings from the _tag properties.
                config.setCheckNumber(filter.getDynamicObject("flobject").getString("number"));
                config.setFilterCondition(filter.getString("flcondition_tag"));
                config.setObjectScope(filter.getString("flobjscope_tag"));

                // Params are applied per filter, so two filters may map the same key to different
                // fields.
                filter.getDynamicObjectCollection("paramentry").forEach(config::setByParam);
                configList.add(config);
            }
        }
        return configList;
    }

    /**
     * Routes one param row to a setter by its param key; unknown keys are ignored, a repeated key
     * overwrites the earlier value, and a null key throws because a switch on a null String raises
     * NullPointerException.
     */
    private void setByParam(DynamicObject paramObject) {
        String param = paramObject.getString("param");
        String field = paramObject.getString("paramfield");
        switch (param) {
            case "desc":
                setBillDescField(field);
                break;
            case "business":
                // The business param carries both the field name and the number of the bill
                // holding the business settings, read from its parambill reference.
                String number = paramObject.getDynamicObject("parambill").getString("number");
                setCompanyNumber(number);
                setCompanyBusinessField(field);
                break;
            case "company":
                setBillCompanyField(field);
                break;
            case "companyname":
                setCompanyField(field);
                break;
            case "checkcompany":
                setCheckCompanyField(field);
                break;
            case "accountbank":
                setBillAcctField(field);
                break;
            case "checkaccount":
                setCheckAcctField(field);
                break;
            case "banknum":
                setBillBankNumField(field);
                break;
            case "opbanknum":
                setBillOpBankNumField(field);
                break;
            case "checkbanknum":
                setCheckBankNumField(field);
                break;
            case "checkopbanknum":
                setCheckOpBankNumField(field);
                break;
        }
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public String getBillDescField() {
        return billDescField;
    }

    public void setBillDescField(String billDescField) {
        this.billDescField = billDescField;
    }

    public String getBillCompanyField() {
        return billCompanyField;
    }

    public void setBillCompanyField(String billCompanyField) {
        this.billCompanyField = billCompanyField;
    }

    public String getCompanyField() {
        return companyField;
    }

    public void setCompanyField(String companyField) {
        this.companyField = companyField;
    }

    public String getCompanyBusinessField() {
        return companyBusinessField;
    }

    public void setCompanyBusinessField(String companyBusinessField) {
        this.companyBusinessField = companyBusinessField;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCheckCompanyField() {
        return checkCompanyField;
    }

    public void setCheckCompanyField(String checkCompanyField) {
        this.checkCompanyField = checkCompanyField;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getObjectScope() {
        return objectScope;
    }

    public void setObjectScope(String objectScope) {
        this.objectScope = objectScope;
    }

    public String getBillOpBankNumField() {
        return billOpBankNumField;
    }

    public void setBillOpBankNumField(String billOpBankNumField) {
        this.billOpBankNumField = billOpBankNumField;
    }

    public String getBillAcctField() {
        return billAcctField;
    }

    public void setBillAcctField(String billAcctField) {
        this.billAcctField = billAcctField;
    }

    public String getCheckAcctField() {
        return checkAcctField;
    }

    public void setCheckAcctField(String checkAcctField) {
        this.checkAcctField = checkAcctField;
    }

    public String getBillBankNumField() {
        return billBankNumField;
    }

    public void setBillBankNumField(String billBankNumField) {
        this.billBankNumField = billBankNumField;
    }

    public String getCheckBankNumField() {
        return checkBankNumField;
    }

    public void setCheckBankNumField(String checkBankNumField) {
        this.checkBankNumField = checkBankNumField;
    }

    public String getCheckOpBankNumField() {
        return checkOpBankNumField;
    }

    public void setCheckOpBankNumField(String checkOpBankNumField) {
        this.checkOpBankNumField = checkOpBankNumField;
    }
}
