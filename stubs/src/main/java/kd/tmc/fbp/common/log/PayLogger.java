// Replacement of the maker's library: the business logger of the payment-control services.
package kd.tmc.fbp.common.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import host.Records;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.log.bean.BaseLog;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.log.bean.TaskExecLog;

/**
 * Records each bean as "paylog <bean class>: <json>" and, for the beans that have a log entity
 * (TaskExecLog: fcs_taskflow_log, RepeatCtrlLog: fcs_repeatctrllog), saves it there too.
 */
public class PayLogger {

    public static PayLogger create(Class<?> cls) {
        return new PayLogger();
    }

    public void log(BaseLog bean) {
        logBatch(Collections.singletonList(bean));
    }

    public void logBatch(List<? extends BaseLog> beans) {
        List<DynamicObject> rows = new ArrayList<>();
        for (BaseLog bean : beans) {
            Records.add("paylog " + bean.getClass().getSimpleName() + ": " + JSON.toJSONString(bean));
            if (bean instanceof TaskExecLog) {
                rows.add(toTaskFlowLog((TaskExecLog) bean));
            } else if (bean instanceof RepeatCtrlLog) {
                rows.add(toRepeatCtrlLog((RepeatCtrlLog) bean));
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject toTaskFlowLog(TaskExecLog bean) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fcs_taskflow_log");
        setBase(row, bean);
        set(row, "sumlog", bean.getSumLog());
        set(row, "sumlogid", bean.getSumLogId());
        set(row, "endtime", toDate(bean.getEndTime()));
        set(row, "tasknumber", bean.getTaskNumber());
        set(row, "taskname", bean.getTaskName());
        set(row, "executor", bean.getExecutor());
        set(row, "exestatus", bean.getExestatus());
        set(row, "operatekey", bean.getOperatekey());
        set(row, "operatename", bean.getOperateName());
        set(row, "mainentity", bean.getMainEntity());
        set(row, "bizbillid", bean.getBizBillId());
        set(row, "bizbillno", bean.getBizBillno());
        set(row, "result", bean.getResult());
        set(row, "exceptionreceiver", bean.getExceptionReceiver());
        return row;
    }

    private static DynamicObject toRepeatCtrlLog(RepeatCtrlLog bean) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fcs_repeatctrllog");
        setBase(row, bean);
        set(row, "repeatset", bean.getRepeatset());
        set(row, "sourcebilltype", bean.getSourceBillType());
        set(row, "sourcebillid", bean.getSourceBillId());
        set(row, "destbilltype", bean.getDestBillType());
        set(row, "destbillid", bean.getDestBillId());
        set(row, "checkresult", bean.getCheckresult());
        return row;
    }

    private static void setBase(DynamicObject row, BaseLog bean) {
        set(row, "logtype", bean.getLogType());
        set(row, "time", toDate(bean.getTime()));
        set(row, "traceid", bean.getTraceId());
        set(row, "exception", bean.getException());
        set(row, "costtime", bean.getCostTime());
    }

    /** Null values leave the field at its default. */
    private static void set(DynamicObject row, String field, Object value) {
        if (value != null) {
            row.set(field, value);
        }
    }

    private static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }
}
