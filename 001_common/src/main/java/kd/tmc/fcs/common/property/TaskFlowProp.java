/*
 * Defines String keys for a task flow form: header settings, a task entry describing each
 * operation and its service config, button keys, an organisation entry and execution result
 * fields. It holds only compile-time constants, and several equal ScheduleProposalProp's values
 * without sharing a declaration.
 */
package kd.tmc.fcs.common.property;

public class TaskFlowProp {
    public static final String BIZAPPID = "bizappid";
    public static final String BIZENTITY = "bizentity";
    public static final String BEGINOPERATE = "beginoperate";
    public static final String BEGINOPERATE_NAME = "beginoperatename";
    public static final String BIZFILTER = "bizfilter";
    public static final String BIZFILTERCONFIG = "bizfilterconfig";
    /**
     * Each config key has a '_tag' twin, here and for MSERVICECONFIG, and each twin is a distinct
     * key.
     */
    public static final String BIZFILTERCONFIG_TAG = "bizfilterconfig_tag";
    public static final String EXECUTOR = "executor";
    public static final String EXCEPTION_RECEIVER = "exceptionreceiver";
    public static final String ISREVOPERATE = "isrevoperate";
    public static final String ISSHOWDETAILS = "isshowdetails";
    
    public static final String TASKENTRY = "taskentry";
    public static final String APPID = "appid";
    public static final String MAINENTITY = "mainentity";
    public static final String ISACROSSBILL = "isacrossbill";
    public static final String OPERATEKEY = "operatekey";
    public static final String OPERATENAME = "operatename";
    public static final String MICROSERVICE = "microservice";
    public static final String MSERVICECONFIG = "mserviceconfig";
    public static final String MSERVICECONFIG_TAG = "mserviceconfig_tag";
    
    // 按钮
    public static final String ADDCARD="addcard";//添加卡片
    public static final String ADDIMG = "addimg";
    public static final String ADDLABEL = "addlabel";//添加标签
    public static final String TASKNAME = "taskname";//任务名称
    /**
     * DELETELAP and MODIFILAP have the same values as ScheduleProposalProp's constants of those
     * names.
     */
    public static final String DELETELAP = "deletetlap";//删除页签
    public static final String MODIFILAP = "modifilap";//页签修改
    
    /**
     * ISCYCLE follows the 'is' prefix of ISREVOPERATE, ISSHOWDETAILS and ISACROSSBILL.
     */
    public static final String ISCYCLE = "iscycle";//循环执行
    
    public static final String ORGENTRY = "orgentry";
    public static final String ORG = "org";
    public static final String ORGNAME = "orgname";
    public static final String ADDORG = "addorg";//添加组织按钮
    
    public static final String RESULT = "result";
    public static final String SUCCESSID = "successid";
    public static final String ERRORID = "errorid";
    public static final String SUCESSCOUNT = "sucesscount";
    public static final String EXCEPTION = "exception";
    public static final String PROGRESS = "progress";//执行进度
}
