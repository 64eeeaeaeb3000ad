package kd.tmc.fcs.common.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Parameters of the frequency and time-of-day checks (TRADE_FREQUENCY, TRADE_TIME), taken from
 * the param rows of one filter entry: each row's param key names the member, its paramfield is
 * the field of the bill. Members whose param is missing stay null.
 */
public class ProPhetConfig {

    //本单交易日期
    private String srcDate;
    //本单组织
    private String srcOrg;
    //本单账户
    private String srcAcctBank;
    //筛查对象交易日期
    private String colDate;
    //筛查对象组织
    private String filterOrg;
    //筛查对象账户
    private String filterAcctBank;
    //本单账号剔除
    private String rejectAcctBank;

    public static ProPhetConfig buildParam(DynamicObjectCollection paramEntry) {
        ProPhetConfig config = new ProPhetConfig();
        for (DynamicObject paramObject : paramEntry) {
            String param = paramObject.getString("param");
            String field = paramObject.getString("paramfield");
            if (param == null) {
                continue;
            }
            switch (param) {
                case "srcDate":
                    config.srcDate = field;
                    break;
                case "srcOrg":
                    config.srcOrg = field;
                    break;
                case "srcAcctBank":
                    config.srcAcctBank = field;
                    break;
                case "colDate":
                    config.colDate = field;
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
     * Fields read from the bill: id, billno, the date, the org and account ids (as "field.id")
     * and the reject field, for whichever are configured.
     */
    public String getSelectSrc() {
        return SelectFields.join("id", "billno", srcDate, SelectFields.idOf(srcOrg), SelectFields.idOf(srcAcctBank),
                rejectAcctBank);
    }

    public String getSrcDate() {
        return srcDate;
    }

    public String getSrcOrg() {
        return srcOrg;
    }

    public String getSrcAcctBank() {
        return srcAcctBank;
    }

    public String getColDate() {
        return colDate;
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
