/*
 * Holds only public static final String keys for a screening item's header, its filter-scheme
 * entry, its parameter entry and one save operation; it has no state or behaviour.
 */
package kd.tmc.fcs.common.property;

public class RiskdiagitemProp {
    //基本信息
    public static final String HEAD_SCREENITEM="screenitem";//筛查项
    public static final String HEAD_CHECKWAY = "checkway";//校验方式
    public static final String HEAD_SIMILARITY = "similarity";//相似度
    public static final String HEAD_APPBILL = "appbill";
    public static final String HEAD_LIMITVALUE = "limitvalue";//允许差异值

    //过滤方案
    public static final String FILTERENTRY="filterentry";//过滤方案
    public static final String FLCONDITIONNAME="flconditionname";//过滤方案名称
    public static final String FLCONDITION="flcondition";
    /**
     * FLCONDITION_TAG and FLOBJSCOPE_TAG are their base key with a '_tag' suffix; editing a base
     * value leaves its paired tag constant unchanged.
     */
    public static final String FLCONDITION_TAG="flcondition_tag";
    public static final String FLOBJECT="flobject";//过滤对象
    public static final String FLOBJSCOPNAME="flobjscopname";//适用范围名称
    public static final String FLOBJSCOPE="flobjscope";
    public static final String FLOBJSCOPE_TAG="flobjscope_tag";
    //筛查参数
    public static final String PARAMENTRY="paramentry";
    public static final String PARAM = "param";//参数名称
    public static final String PARAMINFO = "paraminfo";//参数说明
    public static final String PARAMFIELD = "paramfield";//参数字段
    public static final String PARAMBILL = "parambill";//对应单据
    public static final String ISLINK = "islink";//是否联动

    //界面
    public static final String OP_SAVE = "save";

}
