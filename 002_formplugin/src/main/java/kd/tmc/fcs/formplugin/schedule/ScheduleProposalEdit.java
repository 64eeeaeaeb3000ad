/*
 * Embeds a schedule plan form in the "planpanel" container of a schedule proposal bill and keeps
 * the two in step. After data binding and after each save, the plan form is shown: for a bill
 * without a linked plan it is seeded with this bill's id and task parameters, otherwise it opens
 * the plan held in "scheplan", and its page id is cached under "planPageId". A save first checks
 * operation-type proposals against existing intelligent execution schemes, asking for confirmation
 * and re-invoking save with an afterConfirm flag. It then validates the embedded plan, updates the
 * plan's job, saves the plan and writes its key back to the bill. When a new bill's save fails,
 * the generated plan is deleted, and preOpenForm swaps the form id by task type.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

/**
 * 调度建议编辑插件
 */
public class ScheduleProposalEdit extends AbstractBasePlugIn {

    /**
     * Option variable that confirmCallBack sets on the re-invoked save; beforeDoOperation only
     * checks that the key is present, so the scheme check and its dialog are skipped and do not
     * repeat.
     */
    private static final String AFTER_CONFIRM = "afterConfirm";
    private final static Log logger = LogFactory.getLog(ScheduleProposalEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills default the information receiver to the logged-in user.
        this.getModel().setValue("inforeceiver", RequestContext.get().getCurrUserId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows the embedded plan form whenever data is bound, so the plan panel is filled and
        // "planPageId" is cached before any save needs it.
        showPlanSettingForm();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        // Only save is intercepted; other operations pass through unchanged.
        if ("save".equals(op.getOperateKey())) {
            // 校验智能调度方案是否存在
            if (!op.getOption().getVariables().containsKey(AFTER_CONFIRM)) {
                // The scheme-existence check applies only to the "operation" task type; other task
                // types go straight to plan validation.
                String taskType = (String) this.getModel().getValue("tasktype");
                if ("operation".equals(taskType)) {
                    String entityNumner = (String) this.getModel().getValue("bussiness");
                    String number = (String) this.getModel().getValue("number");
                    DynamicObjectCollection taskEntry = (DynamicObjectCollection) this.getModel().getValue("taskentry");
                    // Builds an in-memory DataSet with one row per task entry, each row holding
                    // the business entity number, that entry's operate key and this bill's number;
                    // for example entries "submit" and "audit" give two rows that differ only in
                    // tmc_opkey.
                    Field[] fields = new Field[3];
                    fields[0] = new Field("tmc_entitynumber", DataType.StringType);
                    fields[1] = new Field("tmc_opkey", DataType.StringType);
                    fields[2] = new Field("tmc_number", DataType.StringType);
                    RowMeta rowMeta = new RowMeta(fields);
                    DataSetBuilder dsBuilder = Algo.create("ScheduleProposalEdit_save").createDataSetBuilder(rowMeta);
                    // The set drops duplicate operate keys, while the DataSet keeps one row per
                    // entry.
                    Set<String> opKeys = new HashSet<>(taskEntry.size());
                    for (DynamicObject row : taskEntry) {
                        String opKey = row.getString("operatekey");
                        opKeys.add(opKey);
                        Object[] data = new Object[3];
                        data[0] = entityNumner;
                        data[1] = opKey;
                        data[2] = number;
                        dsBuilder.append(data);
                    }
                    DataSet tmcScheduleDataSet = dsBuilder.build();
                    Set<String> entityNumbers = Collections.singleton(entityNumner);
                    Map<String, Set<String>> result = ScheduleBussinessOperateHelper.checkExistIntellExecSchema(tmcScheduleDataSet, entityNumbers, opKeys);
                    // The helper's result is looked up by this bill's number; a non-empty set
                    // makes the code warn and ask whether to continue.
                    Set<String> intellExecSchemaNumber = result.get(number);
                    if (EmptyUtil.isNoEmpty(intellExecSchemaNumber)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(ScheduleBussinessOperateHelper.getWarningMessage(intellExecSchemaNumber));
                        sb.append("\r\n");
                        sb.append(ResManager.loadKDString("确定要继续保存吗？",
                            "ScheduleProposalEdit_2", "tmc-fcs-formplugin"));
                        this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm_back_save", this));
                        // Cancels this save attempt; a new save starts only if the user confirms
                        // in the dialog.
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // Runs both for a save that passed the scheme check and for the flagged re-invoked
            // save. Missing fields or bad times throw KDBizException, and a false return (no
            // cached plan page, or the plan save failed) cancels the bill save.
            if (!validatePlanSave()) {
                args.setCancel(true);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only a Yes result on the save confirmation re-invokes save, carrying the flag that
        // bypasses the scheme check.
        if ("confirm_back_save".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(AFTER_CONFIRM, "1");
            this.getView().invokeOperation("save", option);
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("save".equals(args.getOperateKey())) {
            IDataModel model = this.getModel();
            DynamicObject plan = (DynamicObject)model.getValue("scheplan");
            // Marks the bill as saved without firing data-changed events, so no change handlers
            // run from this write.
            TmcViewInputHelper.setValWithoutDataChanged(model, "status", BillStatusEnum.SAVE.getValue());
            // Cleanup applies only to bills opened as new; the plan saved inside validatePlanSave
            // would otherwise stay without a saved bill.
            if(this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW.getValue()) {
                //如果保存失败，则删除生成的调度计划
                if(!args.getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(plan)) {
                    // Deletes the plan record through the sch_schedule entity type and clears the
                    // link, so the next save creates a fresh plan.
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("sch_schedule"), new Object[] { plan.getPkValue() });
                    model.setValue("scheplan", null);
                }
            }
            // Reopens the plan form so it reflects the current "scheplan" value, which is either
            // the saved plan or empty after cleanup.
            showPlanSettingForm();
        }
    }
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter) source;
            // Only bills opened with a primary key are redirected; new bills, and task types that
            // match neither branch, keep the requested form id.
            if (EmptyUtil.isNoEmpty(showParameter.getPkId())) {
                DynamicObject schedule = TmcDataServiceHelper.loadSingleFromCache(
                    Long.parseLong(showParameter.getPkId().toString()), "fcs_schedule_proposal");
                String taskType = schedule.getString("tasktype");
                if (ScheduleTaskTypeEnum.isOperation(taskType)) {
                    showParameter.setFormId("fcs_schedule_bussoper");
                } else if (ScheduleTaskTypeEnum.isJob(taskType)) {
                    showParameter.setFormId("fcs_schedule_task");
                }
            }
        }
    }

    /**
     * 变更调度设置的任务参数
     */
    private void changePlanJobParam() {
        // Pushes the current executor and app into the embedded plan form's custom parameters and,
        // when a plan is linked, into its job record; nothing happens if the plan form was never
        // shown.
        String planPageId = this.getPageCache().get("planPageId");
        if(EmptyUtil.isBlank(planPageId)) {
            return;
        }
        IFormView planView = SessionManager.getCurrent().getView(planPageId);
        FormShowParameter parameter = planView.getFormShowParameter();
        IDataModel model = this.getModel();

        DynamicObject executor = (DynamicObject) model.getValue("executor");
        if (executor != null) {
            // The executor parameter is updated only when an executor is selected; a cleared
            // executor leaves the previous parameter in place.
            long executorId = executor.getLong("id");
            // 变更设置中的参数
            parameter.setCustomParam("executor", executorId);

        }
        String appId = this.getAppId();
        // 变更的操作
        parameter.setCustomParam("taskappnumber", appId);
        // Resolving the task definition id can create and save a new sch_taskdefine record for
        // this app.
        parameter.setCustomParam("taskdefineid", this.getExecClassName(appId));

        // 修改对应的作业信息
        DynamicObject schePlan = (DynamicObject) this.getModel().getValue("scheplan");
        if (EmptyUtil.isEmpty(schePlan)) {
            return;
        }
        // Loads the job of the linked plan so that its run-as user and task class app can be
        // compared with the bill.
        DynamicObject schJob = TmcDataServiceHelper.loadSingle(schePlan.get("job.id"), "sch_job");
        boolean isJobChange = false;
        if (executor != null) {
            long executorId = executor.getLong("id");
            // For example, a job running as user 100 while the bill's executor is 200 is switched
            // to 200 and marked as changed.
            if (schJob.getLong("runbyuser.id") != executorId) {
                isJobChange = true;
                schJob.set("runbyuser", executorId);
            }
        }
        // 判断方案对应的功能点是否变更
        String oldApp = schJob.getString("taskclassname.appid");
        // A different app replaces the job's task class with this app's TmcScheduleTask
        // definition.
        if (!appId.equals(oldApp)) {
            isJobChange = true;
            schJob.set("taskclassname", this.getExecClass(appId));
        }
        // The job is written only when its user or app differs, which avoids a save when nothing
        // changed.
        if (isJobChange) {
            logger.info("job info change");
            TmcDataServiceHelper.save(new DynamicObject[] { schJob });
        }
    }

    /**
     * 验证并保存调度配置信息
     */
    private boolean validatePlanSave() {
        // Returns false without validating when the plan form page was never cached.
        String planPageId = this.getPageCache().get("planPageId");
        boolean success = false;
        if(EmptyUtil.isBlank(planPageId)) {
            return success;
        }
        IFormView planView = SessionManager.getCurrent().getView(planPageId);
        IDataModel planModel = planView.getModel();
        //校验必录项
        DataEntityPropertyCollection props = planModel.getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        while (its.hasNext()) {
            IDataEntityProperty prop = its.next();
            String fieldName = prop.getName();
            // "plan" is skipped; every other property of the plan model is checked.
            if ("plan".equals(fieldName))
                continue;

            Object value = planModel.getValue(fieldName);
            // Big-integer properties are required whenever they are null, whether or not they are
            // flagged as must-input.
            if (prop instanceof BigIntProp && value == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。",
                    "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin"), prop.getDisplayName()));
            }
            if (prop instanceof FieldProp) {
                boolean isMustInput = ((FieldProp) prop).isMustInput();
                if (isMustInput && EmptyUtil.isEmpty(value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。",
                        "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin"), prop.getDisplayName()));
                }
            }
        }

        // 自定义校验
        Date starttime = (Date) planModel.getValue("starttime");
        Date endtime = (Date) planModel.getValue("endtime");
        // The end must be later than the start; equal times are rejected too.
        if (!endtime.after(starttime)) {
            throw new KDBizException(ResManager.loadKDString("失效时间必须大于开始时间。",
                "ScheduleOperConfigPlugin_2", "tmc-fcs-formplugin"));
        }

        // 修改作业信息
        changePlanJobParam();
        
        // The job is updated before the plan form is saved, so the saved plan carries the current
        // executor and app parameters.
        OperationResult operationResult = planView.invokeOperation("save");
        success = operationResult.isSuccess();
        if(success) {
            DynamicObject plan = planView.getModel().getDataEntity();
            // Stores the saved plan's key on the bill, so the bill save that continues after this
            // check persists the link.
            this.getModel().setValue("scheplan", plan.getPkValue());
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存调度计划失败。",
                "ScheduleProposalEdit_1", "tmc-fcs-formplugin"));
        }
        return success;
    }

    /**
     * 展示调度设置界面
     */
    private void showPlanSettingForm() {
        // The bill id is fixed here, before any save, so that a new bill can pass its own id to
        // the plan in paramjsonstr.
        long id = this.getOrSetBillId();
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("planpanel");
        parameter.setFormId("fcs_schedule_plan");
        // The plan form opens in the same status as the bill, so a view-only bill shows a
        // view-only plan.
        parameter.setStatus(this.getView().getFormShowParameter().getStatus());
        IDataModel model = this.getModel();
        DynamicObject plan = (DynamicObject)model.getValue("scheplan");
        if (EmptyUtil.isEmpty(plan)) {
            Map<String, Object> params = new HashMap<>(4);
            // Serialises to JSON shaped like {"intellSchemaidList":[{"Id":123}],"type":"0"} for
            // bill id 123.
            params.put("intellSchemaidList", Collections.singleton(Collections.singletonMap("Id", id)));
            params.put("type", "0");// 调度计划
            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(params));
            parameter.setCustomParam("taskclassname", "kd.bos.ext.tmc.task.TmcScheduleTask");
            parameter.setCustomParam("taskname",  ResManager.loadKDString("资金任务调度作业",
                "ScheduleProposalEdit_0", "tmc-fcs-formplugin"));
            parameter.setCustomParam("schedulename", ResManager.loadKDString("资金任务调度作业",
                "ScheduleProposalEdit_0", "tmc-fcs-formplugin"));
            // The current millisecond time is appended to the "fcs_autocreate" prefix so that each
            // new plan's task number is unique.
            parameter.setCustomParam("tasknumber", "fcs_autocreate" + System.currentTimeMillis());// 唯一标识
            DynamicObject executor = (DynamicObject) model.getValue("executor");
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            parameter.setPkId(plan.getPkValue());
        }
        // The app and task definition are recomputed on every show, so the plan form follows the
        // bill's current task type and app.
        String appId = this.getAppId();
        parameter.setCustomParam("taskappnumber", appId);
        parameter.setCustomParam("taskdefineid", this.getExecClassName(appId));
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        this.getView().showForm(parameter);
        // The cache keeps the latest page id, which changePlanJobParam and validatePlanSave use to
        // reach the embedded view.
        this.getPageCache().put("planPageId", parameter.getPageId());
    }
    
    /**
     * 获取或创建id
     * @return id
     */
    private long getOrSetBillId() {
        // Returns the bill's primary key. When the key is 0, a new id is drawn for the entity's
        // table alias and written to the data entity so the later save uses it.
        IBillModel billmodel = (IBillModel)this.getModel();
        long id = (Long)billmodel.getValue("id");
        if (StringUtils.isBlank(id) || id == 0l) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            // 设置id
            billmodel.getDataEntity().set("id", id);
        }
        return id;
    }

    /**
     * 获取功能点
     */
    private String getAppId() {
        // Resolves the app: FCS by default, the business app number for operation tasks when it is
        // set, or the app of the first task entry's job for job tasks. For example, a job task
        // whose first entry's job belongs to app "cas" yields "cas".
        String appId = TmcAppEnum.FCS.getValue();
        IBillModel billmodel = (IBillModel)this.getModel();
        DynamicObject entity = billmodel.getDataEntity();
        String taskType = entity.getString("tasktype");
        if (ScheduleTaskTypeEnum.isOperation(taskType) && EmptyUtil.isNotBlank(entity.getString("bizapp.number"))) {
            appId = entity.getString("bizapp.number");
        } else if (ScheduleTaskTypeEnum.isJob(taskType) && EmptyUtil.isNoEmpty(billmodel.getEntryEntity("taskentry"))) {
            appId = billmodel.getEntryEntity("taskentry").get(0).getString("schejob.appid");
        }
        return appId;
    }
    
    /**
     * Returns the first sch_taskdefine found for the TmcScheduleTask class and this app, loading
     * only its id. If none exists, it saves a new definition named and numbered "TmcTask-" plus
     * the app id, such as "TmcTask-fcs".
     */
    private DynamicObject getExecClass(String appId) {
        // 获取应用作业
        QFilter filter = new QFilter("classname", "=", "kd.bos.ext.tmc.task.TmcScheduleTask");
        filter.and("appid", "=", appId);
        DynamicObject[] load = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        if (null != load && load.length > 0) {
            return load[0];
        }
        // 默认，创建
        DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
        taskDyn.set("name", "TmcTask-" + appId);
        taskDyn.set("number", "TmcTask-" + appId);
        taskDyn.set("classname", "kd.bos.ext.tmc.task.TmcScheduleTask");
        taskDyn.set("appid", appId);
        DynamicObject[] dyn = SaveServiceHelper.save(new DynamicObject[] { taskDyn });
        return dyn[0];
    }
    
    /**
     * 获取调度任务定义id
     */
    private String getExecClassName(String appId) {
        // Returns the task definition id as a string; each call queries again and may create a
        // definition.
        return getExecClass(appId).getString("id");
    }
}
