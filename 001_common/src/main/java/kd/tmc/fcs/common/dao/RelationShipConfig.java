package kd.tmc.fcs.common.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Parameters of the relationship checks, taken from the param rows of one filter entry: each
 * row's param key names the member, its paramfield is the field of the bill. The relationship
 * records are the bill (parambill) of the relationShipField row. Members whose param is missing
 * stay null.
 */
public class RelationShipConfig {

    //本单组织(本单交易方)
    private String orgCheckLeft;
    //筛查对象交易对手
    private String orgCheckRight;
    //本单账号剔除
    private String acctBankSelfReject;
    //筛查对象账号剔除
    private String acctBankObjReject;
    //本单组织
    private String srcOrg;
    //筛查对象组织
    private String filterOrg;
    //关联关系单据
    private String relationShip;
    //关联关系字段
    private String relationShipField;

    /**
     * For the payer/payee check (RECPAY_RELATION): orgCheckLeft, orgCheckRight,
     * acctBankSelfReject, relationShipField.
     */
    public static RelationShipConfig buildSelfParam(DynamicObjectCollection paramEntry) {
        return build(paramEntry);
    }

    /**
     * For the counterparty checks (UNIT_RELATION, BUSINESS_RELATION): the self params plus srcOrg,
     * filterOrg, acctBankObjReject.
     */
    public static RelationShipConfig buildBothParam(DynamicObjectCollection paramEntry) {
        return build(paramEntry);
    }

    private static RelationShipConfig build(DynamicObjectCollection paramEntry) {
        RelationShipConfig config = new RelationShipConfig();
        for (DynamicObject paramObject : paramEntry) {
            String param = paramObject.getString("param");
            String field = paramObject.getString("paramfield");
            if (param == null) {
                continue;
            }
            switch (param) {
                case "orgCheckLeft":
                    config.orgCheckLeft = field;
                    break;
                case "orgCheckRight":
                    config.orgCheckRight = field;
                    break;
                case "acctBankSelfReject":
                    config.acctBankSelfReject = field;
                    break;
                case "acctBankObjReject":
                    config.acctBankObjReject = field;
                    break;
                case "srcOrg":
                    config.srcOrg = field;
                    break;
                case "filterOrg":
                    config.filterOrg = field;
                    break;
                case "relationShipField":
                    config.relationShipField = field;
                    DynamicObject bill = paramObject.getDynamicObject("parambill");
                    config.relationShip = bill == null ? null : bill.getString("number");
                    break;
                default:
                    break;
            }
        }
        return config;
    }

    /**
     * Fields read from the bill in the payer/payee check: id, billno, both parties and the
     * reject field.
     */
    public String getSelectForSelf() {
        return SelectFields.join("id", "billno", orgCheckLeft, orgCheckRight, acctBankSelfReject);
    }

    /**
     * Fields read from the bill in the counterparty checks: id, billno, its org, its party and
     * the reject field.
     */
    public String getSelectForBothSelf() {
        return SelectFields.join("id", "billno", srcOrg, orgCheckLeft, acctBankSelfReject);
    }

    /**
     * Fields read from the object bills in the counterparty checks: their party and the reject
     * field.
     */
    public String getSelectForBothObj() {
        return SelectFields.join(orgCheckRight, acctBankObjReject);
    }

    public String getOrgCheckLeft() {
        return orgCheckLeft;
    }

    public String getOrgCheckRight() {
        return orgCheckRight;
    }

    public String getAcctBankSelfReject() {
        return acctBankSelfReject;
    }

    public String getAcctBankObjReject() {
        return acctBankObjReject;
    }

    public String getSrcOrg() {
        return srcOrg;
    }

    public String getFilterOrg() {
        return filterOrg;
    }

    public String getRelationShip() {
        return relationShip;
    }

    public String getRelationShipField() {
        return relationShipField;
    }
}
