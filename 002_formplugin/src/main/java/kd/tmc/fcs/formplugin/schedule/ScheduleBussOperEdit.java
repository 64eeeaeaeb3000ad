/*
 * Backs the edit form of a scheduled operation task, where the user picks a business application
 * and business type, an optional filter condition, a set of organizations and a card entry of
 * operations. Toolbar clicks open modal forms (filter designer, operation config, organization
 * list), each tagged with a close-callback action id; closedCallBack routes the returned data by
 * that id into the filter fields, the task entry or the organization entry. The page-cache key
 * MODIFY_INDEX is shared between click and closedCallBack: it is filled when a modify dialog opens
 * and emptied when that dialog closes, and row deletion is refused while it is filled. Changing
 * the application or business type clears the filter and every task row.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ConditionHelper;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

/**
 * <p>定时任务表单编辑插件</p>
 */
public class ScheduleBussOperEdit extends TmcBaseDataEdit implements BeforeF7SelectListener {

    /** 添加任务 */
    private static final String ADD_TASK = "addtask";
    /** 编辑任务 */
    private static final String MODIFY_TASK = "modifytask";
    /** 分隔字符串 */
    private static final String SPLIT_STR = ":";
    /** 编辑的index */
    private static final String MODIFY_INDEX = "modifyIndex";

    /**
     * Click listeners for the toolbar keys are added only while the status field equals the SAVE
     * value; the F7 listeners for bizapp and org are added in every status.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        if(BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("status"))){
            this.addClickListeners(new String[] {"bizfilter", "addcard", "addimg", "addlabel", "deletetlap",
                    "modifilap", "addorg"});
        }

        BasedataEdit bizApp = this.getControl("bizapp");
        bizApp.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // The cast is needed by the org branch to reach multi-select and the list filter; the
        // bizapp branch casts again inside initBizAppFilter.
        ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();

        switch (propName){
            case "bizapp": {
                this.initBizAppFilter(evt);
                break;
            }
            case "org": {
                // Org selection allows several rows and uses the same filter as the addorg dialog,
                // so only authorized organizations not yet in orgentry are offered.
                sp.setMultiSelect(Boolean.TRUE);
                sp.getListFilterParameter().getQFilters().add(getSelectOrgQFilter());
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (propName){
            case "bizapp": {
                // Business type combo items are rebuilt only for a non-empty application, but the
                // dependent fields and the task entry below are cleared even when the application
                // is emptied.
                if (EmptyUtil.isNoEmpty(newValue)) {
                    ScheduleBussinessOperateHelper.setBussinessComboItems(((DynamicObject)newValue).getString("id"), this.getView());
                }
                this.getModel().setValue("bussiness", null);
                this.getModel().setValue("bizfilterconfig_tag", null);
                this.getModel().setValue("bizfilter", null);
                this.clearTaskEntry();
                break;
            }
            case "bizfilter": {
                // Emptying the filter text also drops the stored filter JSON, so the next filter
                // dialog opens without the old condition.
                if(EmptyUtil.isEmpty(newValue)) {
                    this.getModel().setValue("bizfilterconfig_tag", null);
                }
                break;
            }
            case "bussiness": {
                // The stored filter depends on the business type, so it is reset together with the
                // task rows.
                this.getModel().setValue("bizfilterconfig_tag", null);
                this.getModel().setValue("bizfilter", null);
                //清空操作区分录
                this.clearTaskEntry();
                break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New records are always operation tasks; afterBindData then locks tasktype so it cannot
        // be changed.
        this.getModel().setValue("tasktype", ScheduleTaskTypeEnum.OPERATION.getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(Boolean.FALSE, new String[] {"tasktype"});
        TmcViewInputHelper.registerMustInput(this.getView(), true, "bizapp", "bussiness");
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
        if(EmptyUtil.isNoEmpty(bizApp)){
            ScheduleBussinessOperateHelper.setBussinessComboItems(bizApp.getString("id"), this.getView());
            // The combo items were just replaced, so the saved business type is read and written
            // back to show it against the new items.
            String bussiness = (String)this.getModel().getValue("bussiness");
            this.getModel().setValue("bussiness", bussiness);
        }
        // Runs after binding so every loaded card row shows or hides its parameter label from its
        // saved paramsetting.
        this.showTaskEntryParam();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The addorg operation opens the organization tree list as a modal lookup of 960 by 580
        // with the org F7 filter; the selection comes back in closedCallBack under action id
        // addorg.
        if("addorg".equals(args.getOperateKey())){
            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            para.setBillFormId("bos_org");
            para.setFormId("bos_orgtreelistf7");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(false);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.setCloseCallBack(new CloseCallBack(this,"addorg"));
            para.getListFilterParameter().getQFilters().add(getSelectOrgQFilter());
            this.getView().showForm(para);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Object source = evt.getSource();
        if (source instanceof Control) {
            Control button = (Control)source;
            String field = button.getKey();

            // Cancelling here stops click from opening the operation config dialog when the
            // application or business type is still empty, since that dialog receives both.
            if ("addimg".equals(field) || "addlabel".equals(field) || "addcard".equals(field)) {
                DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizapp");
                String bussiness = (String)this.getModel().getValue("bussiness");
                if (EmptyUtil.isEmpty(bizApp) || EmptyUtil.isEmpty(bussiness)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务应用和业务类型。",
                            "ScheduleBussOperEdit_1", "tmc-fcs-formplugin"));
                    evt.setCancel(true);
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String proKey = source.getKey();
        String bussiness = (String)this.getModel().getValue("bussiness");
        switch (proKey){
            case "bizfilter": {
                // The filter designer opens only when the business type is filled; the stored JSON
                // is passed so an existing condition can be edited.
                if(TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "bussiness")) {
                    String destJson = (String) this.getModel().getValue("bizfilterconfig_tag");
                    ConditionHelper.openFilter(bussiness, destJson, this.getView(), new CloseCallBack(this, proKey));
                }
                break;
            }
            case "addcard":
            case "addimg":
            case "addlabel":{
                // Index -1 marks a new row, so getCurrentTask sends only the application and
                // business type.
                Map<String, Object> curOperData = this.getCurrentTask(-1);
                this.showTaskConfig(ADD_TASK, curOperData);
                break;
            }
            case "modifilap":{
                int index = this.getModel().getEntryCurrentRowIndex("taskentry");
                // The cached index marks an open modify dialog; deletetlap checks it, and
                // closedCallBack clears it however the dialog closes.
                this.getPageCache().put(MODIFY_INDEX, String.valueOf(index));
                Map<String, Object> curOperData = this.getCurrentTask(index);
                this.showTaskConfig(MODIFY_TASK, curOperData);
                break;
            }
            case "deletetlap":{
                int focusRow = this.getModel().getEntryCurrentRowIndex("taskentry");
                // Deletion is skipped while a modify dialog is pending, so the row being edited
                // cannot be removed before its result is written back.
                if(EmptyUtil.isEmpty(this.getPageCache().get(MODIFY_INDEX))) {
                    this.getModel().deleteEntryRow("taskentry", focusRow);
                }
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Empty return data means the dialog closed without a result; for a modify dialog the
        // cache is still cleared so deletion works again.
        if(EmptyUtil.isEmpty(returnData)){
            if(MODIFY_TASK.equals(actionId)) {
                this.getPageCache().put(MODIFY_INDEX, "");
            }
            return;
        }
        switch (actionId){
            case "bizfilter":{
                this.getModel().setValue("bizfilterconfig_tag", returnData);
                // The condition JSON is kept in the tag field and a readable description is
                // derived from it by ConditionHelper.
                ConditionHelper.setFilterDescribe(returnData, this.getModel());
                break;
            }
            case ADD_TASK:{
                // The dialog returns a JSON string; it is turned into a map before a new card row
                // is created and filled from it.
                Map<String, Object> returnMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                int index = this.getModel().createNewEntryRow("taskentry");
                this.setTask(returnMap, index);
                break;
            }
            case MODIFY_TASK: {
                Map<String, Object> returnMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                // The row to update is taken from the index the dialog sends back, which
                // getCurrentTask put into its init data, not from the page cache.
                this.setTask(returnMap, (Integer) returnMap.get("index"));
                this.getPageCache().put(MODIFY_INDEX, "");
                break;
            }
            case "addorg": {
                this.addOrg(event);
                break;
            }
        }

    }

    /**
     * Opens the operation config form modally; closeActionID tells closedCallBack whether to
     * append a row (ADD_TASK) or overwrite one (MODIFY_TASK).
     */
    private void showTaskConfig(String closeActionID, Map<String, Object> customParam){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fcs_schedule_operconfig");
        // Init data is attached only when non-empty; getCurrentTask always fills at least index,
        // bizapp and bussiness, so both calls here pass it.
        if(customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("initdata", customParam);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        this.getView().showForm(parameter);
    }

    private Map<String, Object> getCurrentTask(int rowIndex){
        // Builds the init data for the operation config dialog: the row index, the application id
        // or null, and the business type, plus the row's saved values for an existing row.
        Map<String, Object> map = new HashMap<>(16);
        map.put("index", rowIndex);
        DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizapp");
        String bussiness = (String)this.getModel().getValue("bussiness");
        map.put("bizapp", EmptyUtil.isNoEmpty(bizApp) ? bizApp.getString("id") : null);
        map.put("bussiness", bussiness);
        // Row fields, operation fields and parsed parameters are read only for an existing row; paramcontent
        // is parsed only when not blank.
        if(rowIndex >= 0) {
            map.put("issingle", getModel().getValue("issingle", rowIndex));
            map.put("eachbatchsize", getModel().getValue("eachbatchsize", rowIndex));
            map.put("operatekey", this.getModel().getValue("operatekey", rowIndex));
            // 显示名称
            map.put("operatename", this.getModel().getValue("operatename", rowIndex));
            // 获取已经设置过的操作参数
            map.put("paramsetting", this.getModel().getValue("paramsetting", rowIndex));
            Object paramObj = this.getModel().getValue("paramcontent", rowIndex);
            if(!StringUtils.isBlank(paramObj)) {
                // paramcontent holds the JSON written by setTask, so it is parsed back into a map
                // under key param for the dialog to prefill.
                map.put("param", JSONObject.parseObject(paramObj.toString(), Map.class));
            }
        }
        return map;
    }

    /**
     * Builds the organization filter shared by the org F7 and the addorg dialog: bank
     * organizations the current user is authorized for in this app, entity and permission item,
     * minus every organization already in orgentry.
     */
    private QFilter getSelectOrgQFilter(){
        DynamicObjectCollection orgInfos = this.getModel().getEntryEntity("orgentry");
        List<Object> list = new ArrayList<>(orgInfos.size());
        DynamicObject org;
        for(DynamicObject orgInfo : orgInfos) {
            org = orgInfo.getDynamicObject("org");
            if (EmptyUtil.isNoEmpty(org)) {
                // Rows whose org is empty are skipped, so they do not add an id to the exclusion
                // list.
                list.add(org.getPkValue());
            }
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        QFilter orgFilter = TmcOrgDataHelper.getAuthorizedBankOrgFilter(RequestContext.get().getCurrUserId(), appId,
                getDataEntityName(),getPermissionItem());
        return orgFilter.and(new QFilter("id", "not in", list));
    }

    /**
     * Appends one orgentry row per selected organization with a non-empty primary key, in
     * selection order.
     */
    private void addOrg(ClosedCallBackEvent event) {
        ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection) event.getReturnData();
        List<Object> newOrgList = new ArrayList<>(rowDataCol.size());

        for (ListSelectedRow selectrow : rowDataCol) {
            if(EmptyUtil.isNoEmpty(selectrow.getPrimaryKeyValue())) {
                newOrgList.add(selectrow.getPrimaryKeyValue());
            }
        }
        if(EmptyUtil.isNoEmpty(newOrgList)){
            // Rows are created in one batch, and the returned indexes match newOrgList one to one,
            // so the i-th id goes to the i-th new row.
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("orgentry", newOrgList.size());
            for(int i = 0; i < rowIndexs.length; i++){
                this.getModel().setValue("org", newOrgList.get(i), rowIndexs[i]);
            }
        }
    }

    // 业务应用过滤
    private void initBizAppFilter(BeforeF7SelectEvent evt){
        // setFilter replaces the list filter; the branch taken depends on the app the form was
        // opened from.
        String appId = this.getView().getFormShowParameter().getAppId();
        String bizCloudProp = "bizcloud.number";
        if (TmcAppEnum.BEI.getValue().equals(appId) || "cbei".equals(appId)){
            // 只显示过滤配置中登记的业务应用
            Map<Object, DynamicObject> configs = TmcDataServiceHelper.loadFromCache( "fcs_schedulefilterconf", "bizapp.number", new QFilter[0]);
            Set<String> appid = configs.values()
                    .stream().map(s -> s.getDynamicObject("bizapp").getString("number"))
                    .collect(Collectors.toSet());
            QFilter qFilter = new QFilter("number","in",appid);
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
        } else {
            // 只筛选 TMC 云、FI 云的 cas 及 ESC 云的 tr
            QFilter tmcFilter = new QFilter(bizCloudProp, "=", "TMC");
            QFilter fiFilter = new QFilter(bizCloudProp, "=", "FI");
            fiFilter.and("number", "=", "cas");
            QFilter escFilter = new QFilter(bizCloudProp, "=", "ESC");
            escFilter.and("number", "=", "tr");
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(tmcFilter.or(fiFilter).or(escFilter));
        }
    }

    /**
     * 显示参数内容
     */
    private void showTaskEntryParam() {
        // For each card row the label and paramsetting controls are visible only when paramsetting
        // is non-empty.
        DynamicObjectCollection taskEntrys = (DynamicObjectCollection)this.getModel().getValue("taskentry");
        CardEntry entry = this.getControl("taskentry");

        for(int index = 0; index < taskEntrys.size(); index++) {
            DynamicObject taskEntry = taskEntrys.get(index);
            String paramSetting = taskEntry.getString("paramsetting");
            entry.setChildVisible(EmptyUtil.isNoEmpty(paramSetting), index, new String[] {"labelap1", "paramsetting"});
        }
    }

    /**
     * 清空操作分录数据
     */
    private void clearTaskEntry() {
        // Removes every row of the task entry, used when the application or business type changes.
        this.getModel().deleteEntryData("taskentry");
    }

    /**
     * Writes the dialog result into card row index; taskname and operatename both receive the
     * operation name.
     */
    private void setTask(Map<String, Object> returnMap, int index){
        String operName = (String)returnMap.get("operatename");
        this.getModel().setValue("taskname", operName, index);
        this.getModel().setValue("operatekey", returnMap.get("operatekey"), index);
        this.getModel().setValue("operatename", operName, index);
        this.getModel().setValue("issingle", returnMap.get("issingle"), index);
        this.getModel().setValue("eachbatchsize", returnMap.get("eachbatchsize"), index);
        // 组装参数内容
        Map<String, Object> operParam = (Map)returnMap.get("operParam");
        // With no parameters the card's parameter text and content are cleared and its label and
        // text hidden.
        if(operParam != null && operParam.size() > 0) {
            Map<String, Object> operNameParam = (Map)returnMap.get("operParamName");
            // The display text is built from operParamName while the stored JSON is built from
            // operParam, with each key trimmed to its part before the colon.
            this.getModel().setValue("paramsetting", this.getParamSetting(operNameParam), index);
            this.getModel().setValue("paramcontent", JSONObject.toJSONString(convertOperParam(operParam)), index);
        } else {
            this.getModel().setValue("paramsetting", null, index);
            this.getModel().setValue("paramcontent", null, index);
            CardEntry entry = this.getControl("taskentry");
            entry.setChildVisible(false, index, new String[] {"labelap1", "paramsetting"});
        }
    }

    /**
     * 转化操作参数
     */
    private Map<String, String> convertOperParam(Map<String, Object> operParam) {
        // Keeps the part of each key before the colon and the value's string form; for example
        // {"days:Days": 3} becomes {"days": "3"}. Keys with the same prefix overwrite each other,
        // and a key without a colon is kept whole.
        Map<String, String> map = new HashMap<>(operParam.size());

        for(Map.Entry<String, Object> entry : operParam.entrySet()) {
            map.put(entry.getKey().split(SPLIT_STR)[0], entry.getValue().toString());
        }
        return map;
    }

    /**
     * 获取参数内容
     */
    private String getParamSetting(Map<String, Object> operParam) {
        // Builds the card's display text from the part of each key after the colon, skipping null
        // or blank values; for example {"days:Days": 3, "x:X": ""} gives "Days=3;".
        StringBuilder sb = new StringBuilder();

        for(Map.Entry<String, Object> entry : operParam.entrySet()) {
            if(!(Objects.isNull(entry.getValue())) && !(StringUtils.isBlank(entry.getValue().toString()))) {
                String key = entry.getKey();
                sb.append(key.split(SPLIT_STR)[1]);
                sb.append("=");
                sb.append(entry.getValue()).append(";");
            }
        }
        // Text longer than 50 characters is cut to its first 45 plus "...", so a 60-character
        // result shows as 48 characters; text of 50 or fewer is kept whole.
        return sb.length() > 50 ? sb.substring(0, 45) + "..." : sb.toString();
    }

}
