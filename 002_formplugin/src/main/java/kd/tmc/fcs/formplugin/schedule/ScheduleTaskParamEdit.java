/*
 * Lets a user pick a scheduled task definition, fill in that task's parameters in an embedded
 * sub-form, and send the values back to the calling form as a JSON string. A task is chosen either
 * on creation, from the opener's "initdata" custom param, or later through the schejob F7. Either
 * way the app combo is filled and showOperParam runs, which embeds the parameter form in
 * "flexpanelparam" and puts its page id and serialized parameter bean in the page cache. On the
 * "taskparamset" operation, beforeDoOperation uses that cached page id to check required fields.
 * afterDoOperation then collects the values through getTaskParamMap and storeParamValue, returns
 * them to the parent and closes the view.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;
import kd.tmc.fcs.common.helper.ScheduleTaskHelper;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * 计划任务参数表单
 */
public class ScheduleTaskParamEdit extends AbstractFormPlugin implements BeforeF7SelectListener{
	/**
	 * Operation key that triggers the required-field check and then the return of parameters to
	 * the parent.
	 */
	private final static String OP_TASK_PARAM_SET = "taskparamset";
	/**
	 * Page cache key for the embedded parameter form's page id; showOperParam writes it,
	 * beforeDoOperation and storeParamValue read it.
	 */
	private static final String PARAM_PAGEID = "paramPageId";
	private static final String ENTRY_INDEX = "entryindex";
	private static final String SCHEAPPID = "scheappid";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Optional map from the opener: "schejob" holds the task pk, "entryindex" is passed
		// through to the result, and "param" holds earlier values that showOperParam uses to
		// prefill.
		Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
		if(EmptyUtil.isNoEmpty(initData)){
			IDataModel model = this.getModel();
			if(null != initData.get("schejob")){
				// 使用缓存加载任务定义数据
				DynamicObject schTask = TmcDataServiceHelper.loadSingleFromCache(initData.get("schejob"), "sch_taskdefine");
				model.setValue("schejob", schTask);
				model.setValue(SCHEAPPID,schTask.getString("appid"));
				// Only stored here so that getTaskParamMap can copy it unchanged into the returned
				// map.
				model.setValue(ENTRY_INDEX,initData.get(ENTRY_INDEX));
				// 调度任务参数显示
				showOperParam();
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The app combo gets its items from ScheduleTaskHelper on every bind, not from field
		// metadata.
		ComboEdit comboEdit = this.getView().getControl(SCHEAPPID);
		comboEdit.setComboItems(ScheduleTaskHelper.getAppComboItems());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit control = this.getControl("schejob");
		control.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if("schejob".equals(name)){
			// The app the form was opened under sets the F7 scope: BEI or "cbei" offer only BEI
			// task definitions, and any other app offers every app from
			// ScheduleTaskHelper.getAppList (item1 of each entry).
			String appId = this.getView().getFormShowParameter().getAppId();
			Set<String> app = new HashSet<>(16);
			if (TmcAppEnum.BEI.getValue().equals(appId) || "cbei".equals(appId)) {
				app.add(TmcAppEnum.BEI.getValue());
			} else {
				app.addAll(ScheduleTaskHelper.getAppList().stream().map(t -> t.item1).collect(Collectors.toSet()));
			}

			// Besides the app scope, these four task classes are always left out of the F7 list.
			QFilter qFilter = new QFilter("appid", "in", app)
				.and(new QFilter("classname", "not in", Arrays.asList("kd.fi.iep.task.IntellExceTask",
					"kd.bos.ext.tmc.task.TmcScheduleTask", "kd.tmc.fpm.business.task.ReportImportDataTask","kd.bos.service.earlywarn.EarlyWarnScheduleTask")));
			((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change in the set is read.
		ChangeData changeData = e.getChangeSet()[0];
		IDataModel model = this.getModel();
		if("schejob".equals(name)){
			DynamicObject newValue = (DynamicObject) changeData.getNewValue();
			// Clearing the task only clears the app; the parameter panel and its cached page id
			// and bean stay as they were.
			if(EmptyUtil.isEmpty(newValue)){
				model.setValue(SCHEAPPID, null);
			}else{
				model.setValue(SCHEAPPID, newValue.getString("appid"));
				// 调用处理任务参数显示
				showOperParam();
			}
		}
	}
	
	/**
	 * 操作前校验
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if(source instanceof AbstractOperate){
			if(OP_TASK_PARAM_SET.equals(((AbstractOperate) source).getOperateKey())){
				// A blank page id means showOperParam never embedded a parameter form, so the
				// operation is cancelled the same way as when no task is chosen.
				String pageId = getPageCache().get(PARAM_PAGEID);
				if(EmptyUtil.isBlank(pageId) || EmptyUtil.isEmpty(this.getModel().getValue("schejob"))){
					this.getView().showTipNotification(ResManager.loadKDString("调度任务不能为空。", "ScheduleTaskParamEdit_0", "tmc-fcs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				
				IFormView paramView = SessionManager.getCurrent().getView(pageId);
				// 参数非空校验
				DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
				Iterator<IDataEntityProperty> its = props.iterator();
				while(its.hasNext()){
				    IDataEntityProperty prop = its.next();
				    String fieldName = prop.getName();
				    Object value = paramView.getModel().getValue(fieldName);
				    if(prop instanceof BigIntProp){
				    	boolean isMustInput = ((BigIntProp)prop).isMustInput();
				    	if(isMustInput && value == null){
				    		throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[0]), prop.getDisplayName()));
				    	}
				    }else if(prop instanceof FieldProp){
				    	boolean isMustInput = ((FieldProp)prop).isMustInput();
				    	if(isMustInput && EmptyUtil.isEmpty(value)){
				    		throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[0]), prop.getDisplayName()));
				    	}
				    }
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if(OP_TASK_PARAM_SET.equals(operateKey)){
			Map<String, Object> paramMap = getTaskParamMap();
			// The map is serialized before it is returned, so the parent receives a JSON string,
			// not a map.
			this.getView().returnDataToParent(SerializationUtils.toJsonString(paramMap));
			getView().close();
		}
	}
	
	/**
	 * Returns a map with keys "schejob" (task pk), "entryindex", and, added by storeParamValue,
	 * "operParam" and "operParamName".
	 */
	private Map<String, Object> getTaskParamMap(){
		Map<String, Object> resMap = new HashMap<>(16);

		IDataModel model = this.getModel();
		DynamicObject job = (DynamicObject)model.getValue("schejob");
		resMap.put("schejob", job.getPkValue());
		resMap.put(ENTRY_INDEX, model.getValue(ENTRY_INDEX));
		
		// 保存参数
		storeParamValue(resMap);
		return resMap;
	}
	
	/**
	 * 保存调度任务参数
	 * @param data
	 */
	private void storeParamValue(Map<String, Object> data){
		// Reads every field of the embedded parameter form found through the cached page id,
		// building two maps with the same keys: raw values, and the same values with combo codes
		// replaced by their display names.
		String pageId = getPageCache().get(PARAM_PAGEID);
		IFormView paramView = SessionManager.getCurrent().getView(pageId);
		IDataModel model = paramView.getModel();
		DataEntityPropertyCollection props = model.getDataEntityType().getProperties();
		Iterator<IDataEntityProperty> its = props.iterator();
		// Sized at twice the property count, so the maps are not expected to resize.
		Map<String, Object> paramMap = new HashMap<>(props.size() * 2);
		Map<String, Object> paramNameMap = new HashMap<>(props.size() * 2);
		// 记录下拉值对应的名称，key：参数标识，value：值键值对
		Map<String, JSONObject> paramComBoxMap = null;
		while(its.hasNext()){
			IDataEntityProperty prop = its.next();
			String fieldName = prop.getName();
			Object value = model.getValue(fieldName);
			Object nameVal = value;
			// The combo lookup map is built only once per call, on the first combo field, from the
			// bean cached by showOperParam.
			if(prop instanceof ComboProp){
				if(null == paramComBoxMap){
					String paramBeanStr = getPageCache().get("operParam");
					DynamicParamBean bean = JSONObject.parseObject(paramBeanStr, DynamicParamBean.class);
					paramComBoxMap = ScheduleBussinessOperateHelper.getParamComBoxMap(bean);
				}
				// 获取实际的key
				String[] split = StringUtils.split(fieldName, "-");
				// The parameter key is the last "-"-separated part of the field name; for example
				// "grp-mode" gives "mode".
				String realKey = split[split.length-1];
				JSONObject json = paramComBoxMap.get(realKey);
				if(null != json){
					// If the value has no entry in the combo's map, its raw value is used as the
					// name.
					Object val = json.get(value);
					nameVal = null != val ? val :  value;
				}
			}
			
			// 参数标识加上参数说明
			String fieldKey = fieldName + ":" + prop.getDisplayName().getLocaleValue();
			paramMap.put(fieldKey, value);
			paramNameMap.put(fieldKey,nameVal);
		}
		data.put("operParam", paramMap);
		data.put("operParamName", paramNameMap);
	}
	
	/**
	 * 操作参数处理
	 */
	private void showOperParam(){
		DynamicObject scheJob = (DynamicObject)this.getModel().getValue("schejob");
		if(EmptyUtil.isEmpty(scheJob)){
			return ;
		}
		// Loads parameter definitions whose classname equals the task's pk; only the first one
		// found is shown.
		List<DynamicParamBean> params = ScheduleBussinessOperateHelper.getParamList(new QFilter("classname", "=", scheJob.getPkValue()).toArray());
		FormShowParameter para = new FormShowParameter();
		// 根据任务取参数，取第一个
		if(params.size() > 0){
			// 展示参数窗口
			DynamicParamBean paramBean = params.get(0);
			// 查看回显示所需参数处理
			Map<String,Object> initData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
			Map<String,Object> paramVal = null;
			if(initData != null) {
				Object paramObj = initData.get("param");
				if(paramObj !=null) {
					paramVal = ( Map<String,Object>) initData.get("param");
				}

			}
			// Prefills each parameter from the earlier values stored under the bean's unique key
			// followed by the parameter number; for example key "K" and number "p1" read "Kp1".
			// Values are stored as strings.
			if(paramVal != null && paramVal.size()>0) {
				String key = paramBean.getUniqueKey();
				List<ParamEntryBean> allParams = paramBean.getParams();
				for (ParamEntryBean each : allParams) {
					Object val = paramVal.get(key + each.getNumber());
					if(val != null){
						each.setParamval(val.toString());
					}
				}
			}
			para.setFormId("fcs_schedule_paramop");
			para.getOpenStyle().setTargetKey("flexpanelparam");
			para.getOpenStyle().setShowType(ShowType.InContainer);
			para.setCustomParam("operParam", SerializationUtils.toJsonString(paramBean));
			this.getView().showForm(para);
		}else{
			para.setFormId("fcs_schedule_paramop");
			para.getOpenStyle().setTargetKey("flexpanelparam");
			para.getOpenStyle().setShowType(ShowType.InContainer);
			para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamBean()));
			this.getView().showForm(para);
		}

		// Caches the serialized bean for storeParamValue's combo lookup and the page id used to
		// find the embedded view later.
		getPageCache().put("operParam", (String) para.getCustomParam("operParam"));
		getPageCache().put(PARAM_PAGEID, para.getPageId());

	}
}
