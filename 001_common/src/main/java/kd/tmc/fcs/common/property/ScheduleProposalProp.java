/*
 * Lists String keys for a schedule proposal form: header fields, a task entry, an organisation
 * entry, operation and button keys, related form identifiers and the job parameters passed to
 * scheduling. It inherits nothing, and many values equal those in TaskFlowProp, such as the button
 * keys and ORGENTRY, while the classes stay independent, so a changed value must be edited in
 * both.
 */
package kd.tmc.fcs.common.property;

public class ScheduleProposalProp {
    public static final String HEAD_NUMBER = "number";
    public static final String HEAD_STATUS = "status";
    public static final String HEAD_ENABLE = "enable";
    public static final String HEAD_COMMENT = "comment";
    public static final String HEAD_DISABLER = "disabler";
    public static final String HEAD_ENABLER = "enabler";
    public static final String HEAD_ENABLEDATE = "enabledate";
    public static final String HEAD_DISABLEDATE = "disabledate";
    
    public static final String HEAD_TASKTYPE = "tasktype";
    public static final String HEAD_EXECUTOR = "executor";
    public static final String HEAD_INFORECEIVER = "inforeceiver";
    public static final String HEAD_BIZAPP = "bizapp";
    public static final String HEAD_BUSSINESS = "bussiness";
    public static final String HEAD_BIZFILTER = "bizfilter";

    /**
     * BIZFILTERCONFIG_TAG is the HEAD_BIZFILTERCONFIG value with '_tag' appended, and it also
     * matches TaskFlowProp.BIZFILTERCONFIG_TAG.
     */
    public static final String BIZFILTERCONFIG_TAG = "bizfilterconfig_tag";
    public static final String HEAD_BIZFILTERCONFIG = "bizfilterconfig";
    public static final String HEAD_SCHEPLAN = "scheplan";    

    public static final String TASKENTRY = "taskentry";
    public static final String TASKENTRY_TASKNAME = "taskname";
    public static final String TASKENTRY_OPERATENAME = "operatename";
    public static final String TASKENTRY_OPERATEKEY = "operatekey";
    public static final String TASKENTRY_PARAMSETTING = "paramsetting";
    public static final String TASKENTRY_SCHEJOB = "schejob";
    public static final String TASKENTRY_SCHEAPPNAME = "scheappname";
    public static final String TASKENTRY_ISSINGLE = "issingle";
    public static final String TASKENTRY_EACHBATCHSIZE = "eachbatchsize";
    public static final String TASKENTRY_SCHENAME = "schename";
    public static final String TASKENTRY_PARAMCONTENT = "paramcontent";

    /**
     * Unlike the lowercase field keys, these two values are camel case, and string matching is
     * case-sensitive.
     */
    public static final String OPER_PARAM = "operParam";
    public static final String OPER_PARAM_NAME = "operParamName";
    
    public static final String ORGENTRY = "orgentry";
    public static final String ORGENTRY_ORG = "org";
    public static final String ORGENTRY_ORGNAME = "orgname";
    
    
    public static final String OP_SAVE = "save";
    public static final String OP_OPERATE = "operate";
    public static final String OP_TASK = "task";
    public static final String OP_ADDORG = "addorg";

    /**
     * All four form identifiers use the 'fcs_schedule_' prefix in their values.
     */
    public static final String FORM_BUSSOPER = "fcs_schedule_bussoper";
    public static final String FORM_TASK = "fcs_schedule_task";
    public static final String FORM_PLAN = "fcs_schedule_plan";
    public static final String FORM_TASKCONFIG = "fcs_schedule_taskconfig";
    /**
     * A fully qualified class name held as a string is not checked by the compiler, so moving or
     * renaming that class is not caught at build time.
     */
    public static final String TMC_TASK_CLASSNAME="kd.bos.ext.tmc.task.TmcScheduleTask";
    
    // 按钮
    public static final String ADDCARD="addcard";//添加卡片
    public static final String ADDIMG = "addimg";
    public static final String ADDLABEL = "addlabel";//添加标签
    public static final String DELETELAP = "deletetlap";//删除页签
    public static final String MODIFILAP = "modifilap";//页签修改

    //任务调度
    public static final String SCHEDULE_ACTION_ID = "TmcScheduleTaskExecute";
    public static final String JOB_PARAM_SCHEMA_IDS = "intellSchemaidList";//方案ids
    public static final String JOB_PARAM_EXEC_TYPE = "type";//执行方式
    /**
     * The execution modes are string codes for the 'type' parameter, so compare them with equals,
     * because with == equal strings that are not interned may not match.
     */
    public static final String JOB_PARAM_EXEC_AUTO = "0";//自动 
    public static final String JOB_PARAM_EXEC_MANUAL = "1";//手动
}
