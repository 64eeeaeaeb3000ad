/*
 * Holds String keys for a suspect set form, grouped as basic info, matching info, filter
 * conditions, check operation names, linked fields, record fields, a switch and two schedule
 * identifiers; it has no state or logic.
 */
package kd.tmc.fcs.common.property;

public class SuspectSetProp {
    //基础信息
    public static final String DESTENTITY = "destentity";//目标单据实体
    public static final String CHECKOP = "checkop";//校验操作
    public static final String CHECKSIGNFIELD = "checksignfield";//校验标记字段
    public static final String MESSAGEFIELD = "messagefield";//异常描述字段
    public static final String SUCCESSMESSAGE = "successmessage";//校验通过异常描述
    public static final String FAILMESSAGE = "failmessage";//校验不通过时异常描述
    public static final String CTRLTYPE = "ctrltype";//控制类型
    public static final String LANDINGOP = "landingop";//落地操作
    //匹配信息
    public static final String CHECKENTITY = "checkentity";//校验单据实体
    public static final String MATCHENTITY = "matchentity";//匹配对象实体
    public static final String MATCHSCHEME = "matchscheme";//匹配方案
    //过滤条件
    public static final String MATCHRECORD_TAG = "matchrecord_tag";
    public static final String DESTFILTER = "destfilter";//目标过滤
    public static final String DESTFILTERRECORD_TAG = "destfilterrecord_tag";
    public static final String CHECKFILTER = "checkfilter";//校验过滤
    public static final String CHECKFILTERRECORD_TAG = "checkfilterrecord_tag";
    //校验操作
    public static final String CHECKOP_NAME = "checkopname";
    public static final String LANDINGOP_NAME = "landingopname";
    //勾稽字段
    public static final String DESTFIELDNAME = "destfieldname";//目标字段名
    public static final String DESTFIELD = "destfield";
    public static final String MATCHRULE = "matchrule";//匹配规则
    public static final String CHECKFIELDNAME = "checkfieldname";//校验字段名
    public static final String CHECKFIELD = "checkfield";
    /**
     * DESTKEY with DESTNAME and CHECKKEY with CHECKNAME form key-and-name pairs for the target and
     * check sides.
     */
    public static final String DESTKEY = "destkey";//目标标识
    public static final String DESTNAME = "destname";//目标名称
    public static final String CHECKKEY = "checkkey";//校验标识
    public static final String CHECKNAME = "checkname";//校验名称
    //记录字段
    public static final String SHORTFIELDNAME = "shortfieldname";
    public static final String SHORTNAME = "shortname";
    //开关
    public static final String OPENMQ = "openmq";
    //排程
    public static final String SuspectRepeatCtrl = "SuspectRepeatCtrl";
    public static final String SuspectRepeatGen = "SuspectRepeatGen";//疑点重复件生成排程
}
