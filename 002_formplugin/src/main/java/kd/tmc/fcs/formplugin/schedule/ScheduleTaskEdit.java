/*
 * Edits a schedule proposal whose taskentry rows each reference a scheduled job (sch_taskdefine)
 * plus its parameters; new proposals are always of the JOB type. Add and modify open
 * fcs_schedule_taskconfig as a modal form, passing the row's current data as "initdata". The
 * closed callback writes the returned job and parameters into a new row, or into the row index the
 * dialog echoes back. Parameter keys come back as "storedKey:displayName": the part before the
 * colon is stored as JSON in paramcontent, and the part after it is shown in paramsetting.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleTaskHelper;

/**
 * 添加定时任务
 */
public class ScheduleTaskEdit extends AbstractBasePlugIn {

    private static final String ADD_TASK = "addtask";
    private static final String MODIFY_TASK = "modifytask";
    private static final String SPLIT_STR = ":";
    private static final String ENTRY_INDEX = "entryindex";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are registered only while the status equals the SAVE value, so in any other
        // status these buttons raise no click events.
        if (BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("status"))) {
            // 注册新建操作按钮事件
            addClickListeners("addcard", "addimg", "addlabel", "deletetlap", "modifilap");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 任务类型固定为job任务
        this.getModel().setValue("tasktype", ScheduleTaskTypeEnum.JOB.getValue());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String proKey = source.getKey();
        switch (proKey) {
            case "addcard":
            case "addimg":
            case "addlabel":
                // Index -1 marks an add; getCurrentTask then returns only the entryindex.
                Map<String, Object> curOperData = this.getCurrentTask(-1);
                this.showTaskConfig(ADD_TASK, curOperData);
                break;
            case "modifilap":
                // Modify uses the focused entry row. A negative index yields the same bare map as
                // an add, although the callback id is still MODIFY_TASK.
                int index = this.getModel().getEntryCurrentRowIndex("taskentry");
                curOperData = this.getCurrentTask(index);
                this.showTaskConfig(MODIFY_TASK, curOperData);
                break;
            case "deletetlap":
                int focusRow = this.getModel().getEntryCurrentRowIndex("taskentry");
                this.getModel().deleteEntryRow("taskentry", focusRow);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A dialog closed without return data changes nothing.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        Map<String, Object> returnMap = null;
        switch (actionId) {
            case ADD_TASK:
                returnMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                int newEntryRow = this.getModel().createNewEntryRow("taskentry");
                this.setTask(returnMap, newEntryRow);
                break;
            case MODIFY_TASK:
                returnMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                // The target row comes from the entryindex the dialog returns, which is the value
                // getCurrentTask passed in, so the config form must echo it back. The cast assumes
                // the JSON number was deserialized as an Integer.
                this.setTask(returnMap, (Integer) returnMap.get(ENTRY_INDEX));
                break;
            default:
                break;
        }
    }

    private void showTaskConfig(String callBackId, Map<String, Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fcs_schedule_taskconfig");
        if (customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("initdata", customParam);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        this.getView().showForm(parameter);
    }

    private Map<String, Object> getCurrentTask(int rowIndex) {
        Map<String, Object> map = new HashMap<>(16);
        // 如果是修改，添加当前的值，方便在Task中做默认取值
        map.put(ENTRY_INDEX, rowIndex);
        IDataModel model = this.getModel();
        if (rowIndex >= 0) {
            DynamicObject scheJob = (DynamicObject) model.getValue("schejob", rowIndex);
            map.put("schejob", scheJob.getPkValue());
            Object paramObj = model.getValue("paramcontent", rowIndex);
            // paramcontent holds the JSON written by setTask, so a modify sends the stored keys
            // back to the dialog under "param".
            if (!StringUtils.isBlank(paramObj)) {
                map.put("param", JSONObject.parseObject(paramObj.toString(), Map.class));
            }
        }
        return map;
    }

    private void setTask(Map<String, Object> returnMap, int index) {
        IDataModel model = this.getModel();
        // 任务ID
        Object schJob = returnMap.get("schejob");
        // Without a job id the row is left untouched.
        if (EmptyUtil.isEmpty(schJob)) {
            return;
        }
        // 加载定时任务
        DynamicObject schTask = TmcDataServiceHelper.loadSingleFromCache(schJob,
                "sch_taskdefine");
        // 任务ID反向赋值
        model.setValue("schejob", schTask.getPkValue(), index);

        // 任务应用名称反向赋值给单据，方便显示
        String appid = schTask.getString("appid");
        // Builds an app id to name map from the app list's item1/item2 pairs; on a duplicate id
        // the first name is kept.
        Map<String, String> appMap = ScheduleTaskHelper.getAppList().stream()
                .collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> p));
        model.setValue("scheappname", appMap.get(appid), index);

        // 任务中文名赋值
        String scheName = schTask.getString("name");
        // Falls back to the job's class name when it has no display name.
        scheName = StringUtils.isNotBlank(scheName) ? scheName : schTask.getString("classname");
        model.setValue("taskname", scheName, index);

        // 参数设置赋值，设置显示结果和存储参数两部分值
        Object paramObj = returnMap.get("operParam");
        // operParam supplies the stored values and operParamName the display values. When no
        // parameters come back, both columns are cleared.
        if (paramObj != null) {
            Map<String, Object> operParam = (Map<String, Object>) paramObj;
            Map<String, Object> operNameParam = (Map<String, Object>) returnMap.get("operParamName");
            model.setValue("paramsetting", getParamSetting(operNameParam), index);
            model.setValue("paramcontent", JSONObject.toJSONString(convertOperParam(operParam)),
                    index);
        } else {
            model.setValue("paramsetting", "", index);
            model.setValue("paramcontent", "", index);
        }
    }

    /**
     * 计算提交参数
     */
    private Map<String, Object> convertOperParam(Map<String, Object> operParam) {
        // Keeps only the text before the first colon of each key, so "org:Organization" becomes
        // "org". Two keys sharing a prefix overwrite each other in HashMap iteration order.
        Map<String, Object> map = new HashMap<>(operParam.size());
        for (Map.Entry<String, Object> entry : operParam.entrySet()) {
            map.put(entry.getKey().split(SPLIT_STR)[0], entry.getValue());
        }
        return map;
    }

    /**
     * 获取参数设置内容
     */
    private String getParamSetting(Map<String, Object> operParam) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : operParam.entrySet()) {
            // Null or blank values are left out of the summary. Every key must contain a colon, or
            // split(...)[1] throws.
            if (Objects.isNull(entry.getValue())
                    || StringUtils.isBlank(entry.getValue().toString())) {
                continue;
            }
            String key = entry.getKey();
            // For example, {"org:Organization"="A", "cur:Currency"=""} produces "Organization=A";
            // the trailing semicolon is removed below.
            sb.append(key.split(SPLIT_STR)[1]);
            sb.append("=");
            sb.append(entry.getValue()).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // Summaries longer than 50 characters are cut to 45 characters plus "...", so a
        // 60-character summary is shown as 48 characters.
        return sb.length() > 50 ? sb.substring(0, 45) + "..." : sb.toString();
    }
}
