/*
 * Drives the schedule detail log list: it presets filters from the parameters the list was opened
 * with, limits rows in the BEI app to the schedules that pass the filter config, and turns three
 * hyperlink columns into navigation. A page-cache flag "firstEntryFlag" ties these steps together.
 * filterContainerInit sets it to "false" on first load, and filterContainerSearchClick sets it to
 * "true". setFilter applies the schemasumlogid and taskid parameters only until the user searches
 * once. A hyperlink click loads the focused row's fcs_scheduledetail_log record, and
 * openFormByField picks a handler by column: the source bill, the schedule, or the scheduler error
 * details.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

/**
 * @Description 明细+错误日志
 **/
public class ScheduleDetailLogList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ScheduleDetailLogList.class);
    /**
     * showTaskErrorLog opens the error details form only for a log entry whose executestatus
     * equals this value.
     */
    private static final String EXECUTE_STATUS_FAIL = "fail";


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The flag is absent only on the first init of this page. The schemaid default is
        // therefore preset once, and later inits leave the user's filter choice alone.
        String firstEntryFlag = this.getView().getPageCache().get("firstEntryFlag");
        if(Objects.isNull(firstEntryFlag)){
            this.getView().getPageCache().put("firstEntryFlag", "false");
            Object schemaid = this.getView().getFormShowParameter().getCustomParams().get("schemaid");
            if(Objects.nonNull(schemaid)){ // 用传入的计划id预置计划过滤条件
                List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
                for(FilterColumn column : commonFilterColumns){
                    String fieldName = column.getFieldName();
                    // Each column whose field name starts with "schedule" gets the id as a string
                    // default. The BEI combo items below also use the schedule pk string as their
                    // value, so this default matches one of them.
                    if(fieldName.startsWith("schedule")){
                        column.setDefaultValue(String.valueOf(schemaid));
                    }
                }
            }
        }

        // In the BEI app the schedule name filter becomes a combo list of only the schedules that
        // pass the filter config. The cast assumes every common filter column is a
        // CommonFilterColumn.
        if (TmcAppEnum.BEI.getValue().equals(this.getView().getFormShowParameter().getAppId())) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("schedule.name".equals(fieldName)) {
                    Map<Object, DynamicObject> schedules = TmcDataServiceHelper.loadFromCache("fcs_schedule_proposal", new QFilter[]{ScheduleBussinessOperateHelper.getQFilterByFilterConfig()});
                    List<ComboItem> comboItems = new ArrayList<>(20);
                    for (DynamicObject schedule : schedules.values()) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(schedule.getString("name")));
                        item.setValue(schedule.getPkValue().toString());
                        comboItems.add(item);
                    }
                    commonFilterColumn.setComboItems(comboItems);
                    // Only the first schedule.name column is filled.
                    break;
                }

            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 选择计划时清除默认过滤条件
        String fieldName = args.getFieldName();
        if("schedule.id".equals(fieldName)){
            args.getQfilters().clear();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
            super.filterContainerSearchClick(args);
            // Marking the flag "true" makes setFilter stop adding the filters taken from the
            // opening parameters. After the first manual search, the filter panel alone decides
            // the rows.
            this.getView().getPageCache().put("firstEntryFlag", "true");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getHyperLinkClickEvent().getFieldName();
        // Only these three columns are taken over, and their default navigation is cancelled. Each
        // name must also be a key in openFormByField's handler map.
        if ("srcbillnumber".equals(fieldName) || "schedule_number".equals(fieldName) || "result".equals(fieldName)) {
            e.setCancel(true);
            //主数据id
            Long id = (Long) ((BillList) this.getControl("billlistap")).getFocusRowPkId();
            // The full log record is loaded so that the handlers can read srcbillnumber,
            // srcbillid, bussiness, schedule and taskid.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "fcs_scheduledetail_log");
            if (dyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("该来源单据不存在。", "ScheduleDetailLogList_1", "tmc-fcs-formplugin"));
                return;
            }
            this.openFormByField(e.getHyperLinkClickEvent().getFieldName(), dyn);
        }
    }

    /**
     * 按字段类型打开相应单据
     *
     */
    private void openFormByField(String fieldId, DynamicObject dyn) {

        // The map is built on every call and is keyed by the same three field names that
        // billListHyperLinkClick checks.
        Map<String, Consumer<DynamicObject>> map = new HashMap<>(16);
        map.put("srcbillnumber", this::openSrcBill);
        map.put("schedule_number", this::openSchema);
        map.put("result", this::showTaskErrorLog);
        map.get(fieldId).accept(dyn);
    }

    /**
     * 打开明细日志的来源单据
     *
     */
    private void openSrcBill(DynamicObject dyn) {
        // bussiness holds the entity id of the source bill. That entity's metadata decides the
        // number field, and billno wins when both billno and number exist.
        String billno = dyn.getString("srcbillnumber");
        String bussiness = dyn.getString("bussiness");
        Set<String> fieldsSet = EntityMetadataCache.getDataEntityType(bussiness).getAllFields().keySet();
        String numberField = "";
        if (fieldsSet.contains("billno")) {
            numberField = "billno";
        } else if (fieldsSet.contains("number")) {
            numberField = "number";
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "ScheduleDetailLogList_2", "tmc-fcs-formplugin"));
            return;
        }
        // The bill must match both the logged number and srcbillid. A bill whose number changed
        // after logging is not found, and the tip is shown.
        QFilter filter = new QFilter(numberField, "=", billno);
        filter.and(new QFilter("id", "=", dyn.get("srcbillid")));
        DynamicObject[] objs = BusinessDataServiceHelper.load(bussiness, "id," + numberField, filter.toArray());
        if (objs == null || objs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "ScheduleDetailLogList_2", "tmc-fcs-formplugin"));
            return;
        }
        // Only the id of the first match is used.
        this.openFormByPKId(objs[0].get("id"), bussiness);

    }

    private void openSchema(DynamicObject dyn) {
        DynamicObject schedule = dyn.getDynamicObject("schedule");
        // Schedules of operation task type open in fcs_schedule_bussoper, and all others open in
        // fcs_schedule_task.
        String entity = ScheduleTaskTypeEnum.isOperation(schedule.getString("tasktype")) ? "fcs_schedule_bussoper" : "fcs_schedule_task";
        this.openFormByPKId(schedule.getLong("id"), entity);
    }

    /**
     * Opens the record read-only as a new main tab in the _submaintab_ target.
     */
    private void openFormByPKId(Object pkId, String bussiness) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(bussiness);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    /**
     * Looks up the scheduler log entry by the detail's taskid and opens the error details modal
     * only if that entry failed and its job definition exists. Every other case returns without
     * showing anything, some cases after an info log line.
     */
    private void showTaskErrorLog(DynamicObject detail) {
        Object task = detail.get("taskid");
        if (EmptyUtil.isEmpty(task)) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("entryentity.taskid", "=", task.toString())};
        DynamicObjectCollection list = QueryServiceHelper.query("fcs_schedule_log", "entryentity.schejobid schejobid,entryentity.executestatus executestatus", filters);
        if (EmptyUtil.isNoEmpty(list)) {
            // Only the first matching entry is checked, so when one task has several entries, the
            // query result order decides.
            DynamicObject log = list.get(0);
            if (!EXECUTE_STATUS_FAIL.equals(log.get("executestatus"))) {
                logger.info("execute status is {}", log.get("executestatus"));
                return;
            }
            String scheJobId = log.getString("schejobid");
            if (EmptyUtil.isBlank(scheJobId)) {
                return;
            }
            // schejobid is the id of the sch_taskdefine record whose name and number are shown in
            // the details form.
            DynamicObject taskDefine = TmcDataServiceHelper.loadSingleFromCache(scheJobId, "sch_taskdefine");
            if (EmptyUtil.isEmpty(taskDefine)) {
                logger.info("not fund taskDefine class");
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("sch_errorjob_details");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taskId", task.toString());
            parameter.setCustomParam("jobname", taskDefine.getString("name"));
            parameter.setCustomParam("planname", detail.getString("schedule.name"));
            parameter.setCustomParam("jobnumber", taskDefine.getString("number"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String firstEntryFlag = this.getView().getPageCache().get("firstEntryFlag");

        // The BEI restriction is added on every refresh, before the early return below, so it
        // still holds after the user has searched.
        if (TmcAppEnum.BEI.getValue().equals(this.getView().getFormShowParameter().getAppId())) {
            Map<Object, DynamicObject> schedules = TmcDataServiceHelper.loadFromCache("fcs_schedule_proposal", new QFilter[]{ScheduleBussinessOperateHelper.getQFilterByFilterConfig()});
            e.getQFilters().add(new QFilter("schedule", "in", schedules.keySet()));
        }
        // Once a search has set the flag to "true", the opening parameters no longer narrow the
        // list.
        if(Boolean.TRUE.toString().equals(firstEntryFlag)){
           return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object schemasumlogid = customParams.get("schemasumlogid");
        if (null != schemasumlogid) {
            // schemasumlogid is resolved in two steps. First the ids of the
            // fcs_scheduleopersum_log rows carrying that summary id are collected. Then only
            // detail rows whose opersumlogid is among those ids are kept.
            DynamicObjectCollection operLogDyns = QueryServiceHelper.query("fcs_scheduleopersum_log", "id", new QFilter[]{new QFilter("schemasumlogid", "=", schemasumlogid)}, null);
            Set<Long> operLogIds = operLogDyns.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("opersumlogid", "in", operLogIds);
            e.getQFilters().add(filter);
        }
        Object taskId = customParams.get("taskid");
        if (null != taskId) {
            // taskid is passed as a single value to an "in" filter, and it is added alongside the
            // summary filter when both are present.
            QFilter filter = new QFilter("taskid", "in", taskId);
            e.getQFilters().add(filter);
        }
    }

}
