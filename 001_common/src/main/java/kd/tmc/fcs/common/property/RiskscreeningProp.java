/*
 * Collects String keys for the risk screening bill: header fields, an entry with a nested
 * sub-entry, and operation keys. Extending TmcBillDataProp lets callers reach the inherited
 * constants through this class as well, and a constant declared here with the same name as a
 * parent's would hide it.
 */
package kd.tmc.fcs.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class RiskscreeningProp extends TmcBillDataProp{
    //基本信息
    public static final String RISK_TRADE_WARN = "RiskTradeWarn";
    public static final String HEAD_NUMBER = "number";
    public static final String HEAD_STATUS = "status";
    public static final String HEAD_ENABLE = "enable";
    public static final String HEAD_COMMENT = "comment";
    public static final String HEAD_DISABLER = "disabler";
    public static final String HEAD_ENABLER = "enabler";
    public static final String HEAD_ENABLEDATE = "enabledate";
    public static final String HEAD_DISABLEDATE = "disabledate";
    public static final String HEAD_BILLENTITY = "billentity";
    public static final String HEAD_CONDITIONDESC = "conditiondesc";
    public static final String HEAD_CONDITION = "condition";
    public static final String HEAD_CONDITION_TAG = "condition_tag";
    /**
     * These two values are the entry keys TYPENAME and SUCCESSRES prefixed with 'temp', kept as
     * separate header keys.
     */
    public static final String HEAD_TEMPTYPENAME = "temptypename";
    public static final String HEAD_TEMPSUCCESSRES = "tempsuccessres";
    public static final String HEAD_WARNOP = "warnop";
    //基本信息-分录
    public static final String ENTRY = "entry";
    public static final String TYPENAME = "typename";
    public static final String SUCCESSRES = "successres";
    public static final String SUBENTRY = "subentry";
    public static final String ERRORDESC = "errordesc";
    public static final String SUCCESSDESC = "successdesc";
    public static final String SCREENITEM = "screenitem";
    public static final String SCREENSETTINGDESC = "screensettingdesc";
    public static final String CONTROLMODEL = "controlmodel";
    public static final String SUBENABLE = "subenable";
    public static final String SCREENSETTING = "screensetting";
    //操作
    public static final String OP_SAVE = "save";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_UNSUBMIT = "unsubmit";
    public static final String OP_AUDIT = "audit";
    public static final String OP_UNAUDIT = "unaudit";
    public static final String OP_DELETE = "delete";
    public static final String OP_NAMEHISTORYVIEW = "namehistoryview";
    public static final String OP_NAMEHISTORY= "namehistory";

}
