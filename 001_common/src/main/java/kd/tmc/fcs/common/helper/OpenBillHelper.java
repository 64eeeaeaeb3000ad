package kd.tmc.fcs.common.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

/**
 * Opens what a schedule log (fcs_schedule_log) points at: its schedule proposal, or the detail log
 * of one of its task rows.
 */
public class OpenBillHelper {

    /**
     * Opens the log's schedule proposal read-only in a new main tab: in fcs_schedule_bussoper for an
     * operation proposal, otherwise in fcs_schedule_task.
     */
    public static void openSchema(IFormView view, DynamicObject scheduleLog) {
        DynamicObject schedule = scheduleLog.getDynamicObject("schedule");
        String formId = ScheduleTaskTypeEnum.isOperation(schedule.getString("tasktype"))
                ? "fcs_schedule_bussoper" : "fcs_schedule_task";
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(schedule.getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    /**
     * Opens the detail log list (fcs_scheduledetail_log) of this log's run (schemasumlogid), narrowed
     * to the task of the clicked task row (taskid) and preset to the log's schedule (schemaid).
     */
    public static void openExecOperDetailLog(IFormView view, DynamicObject scheduleLog, Long entryPk) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("fcs_scheduledetail_log");
        parameter.setCustomParam("schemasumlogid", scheduleLog.getPkValue());
        for (DynamicObject row : scheduleLog.getDynamicObjectCollection("entryentity")) {
            if (row.getPkValue().equals(entryPk)) {
                parameter.setCustomParam("taskid", row.getString("taskid"));
            }
        }
        DynamicObject schedule = scheduleLog.getDynamicObject("schedule");
        if (schedule != null) {
            parameter.setCustomParam("schemaid", schedule.getPkValue());
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
