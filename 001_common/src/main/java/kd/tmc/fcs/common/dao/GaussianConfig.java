package kd.tmc.fcs.common.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Parameters of the large-amount check (TRADE_AMOUNT), taken from the param rows of one filter
 * entry: each row's param key names the member, its paramfield is the field of the bill. Members
 * whose param is missing stay null.
 */
public class GaussianConfig {

    //本单金额
    private String srcAmount;
    //本单组织
    private String srcOrg;
    //本单账户
    private String srcAcctBank;
    //筛查对象金额
    private String colAmount;
    //筛查对象组织
    private String filterOrg;
    //筛查对象账户
    private String filterAcctBank;
    //本单账号剔除
    private String rejectAcctBank;

    public static GaussianConfig buildParam(DynamicObjectCollection paramEntry) {
        GaussianConfig config = new GaussianConfig();
        for (DynamicObject paramObject : paramEntry) {
            String param = paramObject.getString("param");
            String field = paramObject.getString("paramfield");
            if (param == null) {
                continue;
            }
            switch (param) {
                case "srcAmount":
                    config.srcAmount = field;
                    break;
                case "srcOrg":
                    config.srcOrg = field;
                    break;
                case "srcAcctBank":
                    config.srcAcctBank = field;
                    break;
                case "colAmount":
                    config.colAmount = field;
                    break;
                case "filterOrg":
                    config.filterOrg = field;
                    break;
                case "filterAcctBank":
                    config.filterAcctBank = field;
                    break;
                case "rejectAcctBank":
                    config.rejectAcctBank = field;
                    break;
                default:
                    break;
            }
        }
        return config;
    }

    /**
     * Fields read from the bill: id, billno, the amount, the org and account ids (as
     * "field.id") and the reject field, for whichever are configured.
     */
    public String getSelectSrc() {
        return SelectFields.join("id", "billno", srcAmount, SelectFields.idOf(srcOrg), SelectFields.idOf(srcAcctBank),
                rejectAcctBank);
    }

    /**
     * Fields read from the object bills: id and the amount.
     */
    public String getSelectCol() {
        return SelectFields.join("id", colAmount);
    }

    public String getSrcAmount() {
        return srcAmount;
    }

    public String getSrcOrg() {
        return srcOrg;
    }

    public String getSrcAcctBank() {
        return srcAcctBank;
    }

    public String getColAmount() {
        return colAmount;
    }

    public String getFilterOrg() {
        return filterOrg;
    }

    public String getFilterAcctBank() {
        return filterAcctBank;
    }

    public String getRejectAcctBank() {
        return rejectAcctBank;
    }
}
