package kd.tmc.fcs.common.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Settings of the round-trip (TRADE_INTERCHANGE) check for one filter entry. The forward params
 * (forwardpayaccount, payamount, forwardrecaccount) are fields of the bill that pays, the reverse
 * params (reversepayaccount, recamount, reverserecaccount) fields of the bill that receives; each
 * side's entity is the parambill of its param rows.
 */
public class TradeInterChangeConfig {

    //应用单据编码
    private String billNumber;
    //筛查对象编码
    private String checkNumber;
    //筛查对象范围条件
    private String objectScope;

    private String forwardPayAccount;
    private String payAmount;
    private String forwardRecAccount;
    private String forwardEntity;

    private String reversePayAccount;
    private String recAmount;
    private String reverseRecAccount;
    private String reverseEntity;

    /**
     * One config per filter entry, each with its own object bill, scope and params.
     */
    public static List<TradeInterChangeConfig> loadFromDynamicObject(DynamicObject riskItemConfig) {
        List<TradeInterChangeConfig> configList = new ArrayList<>(10);
        String billNumber = riskItemConfig.getDynamicObject("appbill").getString("number");
        for (DynamicObject filter : riskItemConfig.getDynamicObjectCollection("filterentry")) {
            TradeInterChangeConfig config = new TradeInterChangeConfig();
            config.billNumber = billNumber;
            config.checkNumber = filter.getDynamicObject("flobject").getString("number");
            config.objectScope = filter.getString("flobjscope_tag");
            filter.getDynamicObjectCollection("paramentry").forEach(config::setByParam);
            configList.add(config);
        }
        return configList;
    }

    private void setByParam(DynamicObject paramObject) {
        String param = paramObject.getString("param");
        String field = paramObject.getString("paramfield");
        if (param == null) {
            return;
        }
        DynamicObject bill = paramObject.getDynamicObject("parambill");
        String entity = bill == null ? null : bill.getString("number");
        switch (param) {
            case "forwardpayaccount":
                forwardPayAccount = field;
                forwardEntity = entity != null ? entity : forwardEntity;
                break;
            case "payamount":
                payAmount = field;
                forwardEntity = entity != null ? entity : forwardEntity;
                break;
            case "forwardrecaccount":
                forwardRecAccount = field;
                forwardEntity = entity != null ? entity : forwardEntity;
                break;
            case "reversepayaccount":
                reversePayAccount = field;
                reverseEntity = entity != null ? entity : reverseEntity;
                break;
            case "recamount":
                recAmount = field;
                reverseEntity = entity != null ? entity : reverseEntity;
                break;
            case "reverserecaccount":
                reverseRecAccount = field;
                reverseEntity = entity != null ? entity : reverseEntity;
                break;
            default:
                break;
        }
    }

    /**
     * Whether paying and receiving fields live on the same bill, so that each bill is read in
     * both directions.
     */
    public boolean isSameBill() {
        return forwardEntity != null && forwardEntity.equals(reverseEntity);
    }

    /**
     * Fields read from the application bills: the forward accounts and amount, and also the
     * reverse ones when both directions live on the same bill.
     */
    public List<String> getForwardField() {
        return isSameBill()
                ? SelectFields.of(forwardPayAccount, forwardRecAccount, payAmount, reversePayAccount, reverseRecAccount, recAmount)
                : SelectFields.of(forwardPayAccount, forwardRecAccount, payAmount);
    }

    /**
     * Fields read from the object bills: the reverse accounts and amount, and also the forward
     * ones when both directions live on the same bill.
     */
    public List<String> getReverseField() {
        return isSameBill()
                ? SelectFields.of(reversePayAccount, reverseRecAccount, recAmount, forwardPayAccount, forwardRecAccount, payAmount)
                : SelectFields.of(reversePayAccount, reverseRecAccount, recAmount);
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public String getObjectScope() {
        return objectScope;
    }

    public String getForwardPayAccount() {
        return forwardPayAccount;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getForwardRecAccount() {
        return forwardRecAccount;
    }

    public String getForwardEntity() {
        return forwardEntity;
    }

    public String getReversePayAccount() {
        return reversePayAccount;
    }

    public String getRecAmount() {
        return recAmount;
    }

    public String getReverseRecAccount() {
        return reverseRecAccount;
    }

    public String getReverseEntity() {
        return reverseEntity;
    }
}
