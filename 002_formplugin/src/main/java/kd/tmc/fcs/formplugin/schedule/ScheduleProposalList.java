/*
 * Drives the schedule proposal list (fcs_schedule_proposal). It filters rows for two app ids,
 * picks which edit form a row opens in, checks enable for conflicts, and handles stop-execute.
 * State passes between handlers through the page cache, in two pairs. beforeItemClick stores a
 * form id that the next beforeShowBill reads and removes. beforeDoOperation stores conflict-free
 * ids that confirmCallBack reads back. The AFTER_CONFIRM operation variable lets a re-invoked
 * enable skip the conflict check. Stop-execute is validated in beforeItemClick, and then itemClick
 * writes a flag into the FCS app cache.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

/**
 * 定时任务设置方案
 */
public class ScheduleProposalList extends AbstractTmcListPlugin {

    /**
     * Operation variable put on an enable that confirmCallBack re-invokes, so that
     * beforeDoOperation does not show the same confirmation again.
     */
    private static final String AFTER_CONFIRM = "afterConfirm";
    //缓存用的打开单据的formid
    private static final String CACHE_NEWFORM = "newForm";
    //中止执行
    private static final String BTN_STOPEXECUTE = "stopexecute";

    @Override
    public void setFilter(SetFilterEvent e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // The extra filter is added only when the list is opened from the BEI app or from "cbei";
        // every other app sees the unfiltered list.
        if (TmcAppEnum.BEI.getValue().equals(appId) || "cbei".equals(appId)) {
            e.getQFilters().add(ScheduleBussinessOperateHelper.getQFilterByFilterConfig());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IPageCache pageCache = this.getPageCache();
        if ("operate".equals(evt.getItemKey())) {// 新增
            // Remembers which form the next new bill opens in; beforeShowBill consumes the value
            // so it applies to one open only.
            pageCache.put(CACHE_NEWFORM, "fcs_schedule_bussoper");
        } else if ("task".equals(evt.getItemKey())) {// 定时Job
            pageCache.put(CACHE_NEWFORM, "fcs_schedule_task");
        } else if (BTN_STOPEXECUTE.equals(evt.getItemKey())) {// 中止执行校验
            // The check may cancel the click, which leaves the stop flag unset when the selection
            // is invalid or the proposal has already finished.
            checkStopSchedule(evt);
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate op = (FormOperate) args.getSource();
        // Only the first enable is intercepted; the re-invoked one carries AFTER_CONFIRM and
        // passes straight through.
        if ("enable".equals(op.getOperateKey())
                && !op.getOption().getVariables().containsKey(AFTER_CONFIRM)) {
            final Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            // Selecting taskentry.operatekey gives one row per task entry, so a proposal with
            // several entries yields several rows; the Sets below collapse the duplicates.
            DataSet tmcScheduleDataSet =
                    QueryServiceHelper.queryDataSet(
                            "ScheduleProposalList_fcs_schedule_proposal",
                            "fcs_schedule_proposal",
                            "id,number tmc_number,taskentry.operatekey tmc_opkey,bussiness tmc_entitynumber",
                            new QFilter[] {new QFilter("id", "in", ids)}, null);
            // 业务操作
            Set<String> opKeys = new HashSet<>(16);
            Set<String> entityNumbers = new HashSet<>(16);
            Set<String> numbers = new HashSet<>(16);
            Map<String, Object> numbers_IDs = new HashMap<>(16);
            // The loop reads a copy, leaving the original DataSet unread for
            // checkExistIntellExecSchema. Each DataSet is closed once it is used.
            DataSet copy = tmcScheduleDataSet.copy();
            for (Row row : copy) {
                numbers.add(row.getString("tmc_number"));
                opKeys.add(row.getString("tmc_opkey"));
                entityNumbers.add(row.getString("tmc_entitynumber"));
                // Maps proposal number to id so the numbers left after removing conflicts can be
                // turned back into primary keys; duplicate rows write the same id.
                numbers_IDs.put(row.getString("tmc_number"), row.get("id"));
            }
            copy.close();
            // 业务操作,启用校验是否有重复启用的操作
            Map<String, Set<String>> result =
                    ScheduleBussinessOperateHelper.checkExistIntellExecSchema(tmcScheduleDataSet,
                            entityNumbers, opKeys);
            tmcScheduleDataSet.close();
            // An empty result means nothing conflicts, and enable proceeds normally without a
            // prompt.
            if (result.size() > 0) {
                // 拼接待确认的提示信息
                StringBuilder sb = new StringBuilder();
                // Counts are of distinct numbers. For example, with 3 proposals selected and 1
                // conflicting, the prompt starts with 共3条记录，待确认1条, followed by one warning line
                // per conflicting number.
                sb.append(String.format(ResManager.loadKDString("共%1$s条记录，待确认%2$s条。确定要继续启用吗？",
                        "ScheduleProposalList_3", "tmc-fcs-formplugin"),
                        numbers.size(), result.size()));
                // After this removal, numbers holds only conflict-free proposals. Their ids are
                // cached for the decline branch of confirmCallBack.
                numbers.removeAll(result.keySet());
                Set<Object> enableScheduleIds = new HashSet<>(numbers.size());
                for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
                    sb.append("\r\n");
                    sb.append(entry.getKey()).append(" : ");
                    sb.append(ScheduleBussinessOperateHelper.getWarningMessage(entry.getValue()));
                }
                numbers.forEach(s -> enableScheduleIds.add(numbers_IDs.get(s)));
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener("confirm_back_enable",
                                this));
                // Cancels this enable; either confirmCallBack re-invokes it or enables a subset
                // directly.
                args.setCancel(true);
                this.getView().getPageCache().put("enableScheduleIds",
                        SerializationUtils.toJsonString(enableScheduleIds));
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("confirm_back_enable".equals(callBackId)) {
            OperateOption option = OperateOption.create();
            // Yes re-invokes enable with AFTER_CONFIRM set, so the whole selection is enabled,
            // conflicts included.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                option.setVariableValue(AFTER_CONFIRM, "1");
                this.getView().invokeOperation("enable", option);
            } else {
                // 未确认时仅启用无冲突的方案
                Set<Object> enableScheduleIds =
                        (Set<Object>) SerializationUtils.fromJsonString(
                                this.getView().getPageCache().get("enableScheduleIds"), Set.class);
                // Any other result enables only the cached conflict-free ids, through the
                // operation service rather than the list. An empty set enables nothing, but the
                // list is still refreshed.
                if (EmptyUtil.isNoEmpty(enableScheduleIds)) {
                    TmcOperateServiceHelper.execOperate("enable",
                            "fcs_schedule_proposal", enableScheduleIds.toArray(),
                            option);
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Requires exactly one distinct selected primary key. A proposal with no fcs_schedule_log
     * record passes. A proposal with logs passes only if some log entry is still "processing";
     * otherwise the click is cancelled as already finished.
     */
    private void checkStopSchedule(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        Set<Object> selSet = billList.getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (selSet.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条方案中止。", "ScheduleProposalList_0", "tmc-fcs-formplugin"));
            evt.setCancel(true);
        } else {
            Object scheduleId = selSet.toArray()[0];
            // Fetches at most one key, since only whether any log exists matters.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("checkStopSchedule",
                    "fcs_schedule_log", new QFilter("schedule", "=", scheduleId)
                            .toArray(), null, 1);
            if (EmptyUtil.isNoEmpty(ids)) {
                QFilter[] filters = new QFilter[2];
                filters[0] = new QFilter("schedule", "=", scheduleId);
                filters[1] = new QFilter("entryentity.executestatus", "=", "processing");
                DynamicObjectCollection tasks = QueryServiceHelper.query("fcs_schedule_log",
                        "entryentity.taskname", filters);
                if (EmptyUtil.isEmpty(tasks)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该方案已执行完成。", "ScheduleProposalList_1",
                                    "tmc-fcs-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        // 缓存数据存在则说明是新建状态
        String newForm = this.getPageCache().get(CACHE_NEWFORM);
        // A cached form id means the open came from a toolbar add button. It is removed at once so
        // that opening an existing row later falls through to the task-type lookup.
        if (EmptyUtil.isNotBlank(newForm)) {
            this.getPageCache().remove(CACHE_NEWFORM);
            e.getParameter().setFormId(newForm);
        } else {
            DynamicObject object = TmcDataServiceHelper
                    .loadSingleFromCache(e.getParameter().getPkId(),
                            "fcs_schedule_proposal");
            String taskType = object.getString("tasktype");
            // The form is chosen from the stored tasktype; if neither type matches, the form id is
            // left as the framework set it.
            if (ScheduleTaskTypeEnum.isOperation(taskType)) {
                e.getParameter().setFormId("fcs_schedule_bussoper");
            } else if (ScheduleTaskTypeEnum.isJob(taskType)) {
                e.getParameter().setFormId("fcs_schedule_task");
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_STOPEXECUTE.equals(itemKey)) {
            // Writes the stop flag for the selected proposal and reports success. Nothing here
            // checks whether a run is actually stopped.
            this.setTaskStopFlag(this.getSelectedId());
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("中止成功。", "ScheduleProposalList_2", "tmc-fcs-formplugin"));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject row = e.getRowData();
        Object source = e.getSource();
        // Only the bussiness combo column is reformatted, showing the design form name for the
        // stored form number instead of the raw value.
        if (source instanceof ComboColumnDesc
                && ((ComboColumnDesc) source).getKey().equals("bussiness")) {
            String bussiness = row.getString("bussiness");
            String bussName = FormDesignDao.getDesignFormName(bussiness);
            e.setFormatValue(bussName);
        }
    }

    private void setTaskStopFlag(Long scheId) {
        IAppCache cache = AppCache.get(TmcAppEnum.FCS.getValue());
        // The key concatenates without a separator before "stop-flag"; for example, id 100 gives
        // "fcs-scheduleproposal-100stop-flag".
        cache.put("fcs-scheduleproposal-" + scheId + "stop-flag", "stop");
    }
}
