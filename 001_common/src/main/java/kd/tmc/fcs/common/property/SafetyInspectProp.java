/*
 * Gathers String keys for a safety inspection form: header counters, detail and repeat entries,
 * push and log records, on-screen query fields and app message fields. It extends nothing and
 * holds no state, so every member is a compile-time constant inlined into callers, and editing a
 * value needs those callers rebuilt.
 */
package kd.tmc.fcs.common.property;

public class SafetyInspectProp
{
    public static final String CUSTOMER = "customer";//客户
    public static final String BIZDATE = "bizdate";//业务日期
    public static final String ISFIRSTSTAT = "isfirststat";
    public static final String ISREPORT = "isreport";
    public static final String REPEATCOUNT = "repeatcount";
    public static final String EXCESSCOUNT = "excesscount";
    public static final String FLOWINGCOUNT = "flowingcount";
    public static final String DEATAILCOUNT = "deatailcount";
    public static final String BALANCECOUNT = "balancecount";
    public static final String LOGCOUNT = "logcount";
    public static final String DETAILENTRY = "detailentry";//明细
    public static final String REPEATENTRY = "repeatentry";//重复
    /**
     * BILLID and BILLENTITY carry the same values as SuspectBillProp.BILLID and
     * SuspectBillProp.BILLENTITY, so a change in one class does not follow in the other.
     */
    public static final String BILLID = "billid";//单据ID
    public static final String DETAILID = "detailid";//单据明细Id
    public static final String CHECKFLAG = "checkflag";//检查是否通过标记
    public static final String USEENTRY = "useentry";//使用标记

    public static final String SUSPECTCOUNT = "suspectcount";//疑点数量
    public static final String RECEIPTCOUNT = "receiptcount";
    public static final String BILLENTITY = "billentity";//单据标识
    /**
     * Name keys append 'name' without an underscore although the constant names use '_NAME', as
     * also for SRCBILLENTITY_NAME and DESTBILLENTITY_NAME.
     */
    public static final String BILLENTITY_NAME = "billentityname";//单据名称
    public static final String COVERED = "covered";//是否已覆盖
    public static final String NEEDCOVER = "needcover";//是否需要覆盖
    public static final String TENANTNAME = "tenantname";//租户
    public static final String SRCBILLENTITY = "srcbillentity";//源单据标识
    public static final String SRCBILLENTITY_NAME = "srcbillentityname";//源单据名
    public static final String SRCAPPID = "srcappid";//源单据所属应用标识
    public static final String SRCAPPNAME = "srcappname";//源单据所属应用名称
    public static final String DESTBILLENTITY = "destbillentity";//目标单据
    public static final String DESTBILLENTITY_NAME = "destbillentityname";//目标单据名
    public static final String PUSHTYPE = "pushtype";//下推类型
    public static final String COUNT = "count";//数量
    public static final String DEALER = "dealer";//处理人
    public static final String DEALTIME = "dealtime";//处理时间
    public static final String REASONTYPE = "reasontype";//原因类型
    public static final String REASON = "reason";//原因
    /**
     * REASON_TAG is REASON's value plus '_tag', a separate key from REASON itself.
     */
    public static final String REASON_TAG = "reason_tag";
    public static final String INPUTANDNOSAVE = "inputandnosave";//录入未保存
    public static final String LOGTYPE = "logtype";//日志类型
    public static final String CONTACTER = "contacter";//联系人
    public static final String CONTACTERPHONE = "contacterphone";//联系人电话
    public static final String BUGNUMBER = "bugnumber";//BUG号
    public static final String SRCUSEENTRY = "srcuseentry";//源单据使用标记
    //界面查询
    public static final String SU_SRCBILLENTITY = "su_srcbillentity";
    public static final String SU_BILLNAME = "su_billname";
    public static final String SU_CHECKCOUNT = "su_checkcount";
    public static final String DOUBLE="double";
    public static final String OVER="over";
    //应用消息
    public static final String APPID = "appid";
    public static final String APPNAME = "appname";
    public static final String ROUTEID = "routeid";
    public static final String PHONE = "phone";
}
