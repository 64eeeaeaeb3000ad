/*
 * Holds String keys for a suspect bill form: header keys and a suspect entry whose keys repeat the
 * header ideas with a 'suspect' prefix.
 */
package kd.tmc.fcs.common.property;

public class SuspectBillProp {
    /**
     * BILLENTITY and BILLID have the same values as the SafetyInspectProp constants of those
     * names, yet the classes are independent.
     */
    public static final String BILLENTITY = "billentity";//疑点单据
    public static final String CONFIRM = "confirm";//确认
    public static final String BILLID = "billid";//单据ID
    public static final String DESTDESCRIBE = "destdescribe";//目标单据描述
    public static final String UPRECORDCONFIRM = "uprecordconfirm";
    public static final String SUSPECTSET = "suspectset";//疑点设置
    public static final String SUSPECTENTRY = "suspectentry";
    public static final String SUSPECTBILLENTITY = "suspectbillentity";//疑点单据实体
    public static final String SUSPECTBILLID = "suspectbillid";//疑点单据ID
    public static final String SUSPECTBILLNO = "suspectbillno";//单据编号
    public static final String SUSPECTDESCRIBE = "suspectdescribe";//疑点描述
    public static final String SUSPECTDATE = "suspectdate";//发现时间
    public static final String SUSPECTCONFIRMSTYLE = "suspectconfirmstyle";//确认方式
}
