/*
 * Drives an edit form whose rows pick a bill and then, through modal pickers, a field of that
 * bill's metadata or a filter condition. A row marked custom picks a microservice configuration
 * instead of a bill. A click on a picker field is checked by checkBillMustInput, then builds a
 * property tree from the chosen bill's entity metadata and opens a picker form. The picker's
 * result comes back in closedCallBack under the same action id, which stores the chosen field key
 * in a hidden prop and its caption in the visible field. propertyChanged clears dependent values
 * when a bill or the custom flag changes, so field keys from an old bill are not kept. Reads and
 * writes target the current row of either the "entry" or the "bizbillset" entry.
 */
package kd.tmc.fcs.formplugin.model;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *	计算字段动态表单插件 
 */
public class CountModelEdit extends AbstractBasePlugIn implements BeforeF7SelectListener{
	
	/**
	 * Registers click handlers for the fields that are filled through picker forms, and the F7
	 * hook that stops calbill from being chosen on custom rows.
	 */
	public void registerListener(EventObject e) {
		addClickListeners("accountbank", "calcount", "countprop", "calaccount", "calcurrency", "applyconditiondesc",
				"microservice");	
		
		BasedataEdit calBill = this.getControl("calbill");
		calBill.addBeforeF7SelectListener(this);
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Defaults to the current row of "entry"; only bizbill lives in bizbillset, so that case
		// reads its own row below.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
		
		switch (propName) {
        case  "bizbill":
        	rowIndex = this.getModel().getEntryCurrentRowIndex("bizbillset");
        	this.getModel().setValue("accountbank", null, rowIndex);
        	this.getModel().setValue("accountbankprop", null, rowIndex);
            break;
        // A new calculation bill makes every field key, caption and condition taken from the old
        // bill's metadata meaningless, so all of them are cleared together.
        case "calbill" :
        	this.getModel().setValue("calcount", null, rowIndex);
        	this.getModel().setValue("countprop", null, rowIndex);
        	this.getModel().setValue("calaccount", null, rowIndex);
        	this.getModel().setValue("accountprop", null, rowIndex);
        	this.getModel().setValue("calcurrency", null, rowIndex);
        	this.getModel().setValue("currencyprop", null, rowIndex);
        	this.getModel().setValue("applycondition_tag", null, rowIndex);
        	this.getModel().setValue("applyconditiondesc", null, rowIndex);
            break;
        case "custom":
        	// A custom row uses a microservice instead of a bill: switching custom off clears the
        	// microservice name and config, and switching it on clears calbill.
        	boolean custom = (boolean)this.getModel().getValue("custom", rowIndex);
        	if (!custom) {
        		this.getModel().setValue("microservice", null, rowIndex);
        		this.getModel().setValue("mserviceconfig_tag", null, rowIndex);
        	} else {
        		this.getModel().setValue("calbill", null, rowIndex);
        	}
        	break;
        // When the user blanks a visible caption field, its hidden companion is cleared too; a
        // non-empty value leaves the companion as it is.
        case "applyconditiondesc" :
			clearLinkInfo(propName, "applycondition_tag", rowIndex);
			break;
        case "microservice" :
			clearLinkInfo(propName, "mserviceconfig_tag", rowIndex);
			break;
        case "calaccount" :
			clearLinkInfo(propName, "accountprop", rowIndex);
			break;
        case "calcurrency" :
			clearLinkInfo(propName, "currencyprop", rowIndex);
			break;
        } 
	}
	
	/**
	 * Clears the hidden companion prop only when propName on that row is empty, writing it through
	 * TmcViewInputHelper.setValWithoutPropChgEvt instead of model.setValue.
	 */
	private void clearLinkInfo(String propName, String prop, int rowIndex) {
		Object value = this.getModel().getValue(propName, rowIndex);
		if (EmptyUtil.isEmpty(value)) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), prop, null, rowIndex);
		}
	}
	
	@Override
    public void click(EventObject evt) {
		super.click(evt);
		
		if (evt.getSource() instanceof Control) {
			String key = ((Control) evt.getSource()).getKey();
			switch (key) {
			case "accountbank":
				// accountbank belongs to the bizbillset entry and its bill is bizbill; the
				// calculation fields below belong to entry and use calbill.
				boolean isPass = checkBillMustInput(key, "bizbillset", "bizbill");
				if (isPass) {
					clickEntryInfo("bizbillset", key, "bizbill");
				}
				break;
			case "calcount" :
			case "calaccount" :
			case "calcurrency" :
				isPass = checkBillMustInput(key, "entry", "calbill");
				if (isPass) {
					clickEntryInfo("entry", key, "calbill");
				}
				break;
			case "applyconditiondesc" :
				isPass = checkBillMustInput(key, "entry", "calbill");
				if (isPass) {
					clickApplyCondition();
				}
				break;
			case "microservice" :
				clickMicroService();
				break;
			}
		}
	}
	
	/**
	 * Returns false after showing a tip when the row's bill is empty, or, for entry rows, when the
	 * field does not fit the bill: calcount is allowed only when the bill number is "am_strategy",
	 * and every other key only when it is not. For example, bill number "am_strategy" with key
	 * "calaccount" fails the second check, shows the tip and returns false.
	 */
	private boolean checkBillMustInput(String key, String entryName, String prop) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
		DynamicObject bill = (DynamicObject)this.getModel().getValue(prop, rowIndex);
		if (EmptyUtil.isEmpty(bill)) {
			if ("calbill".equals(prop)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择【参与计算单据（或基础资料）】。",
						"BalanceModelEdit_0", "tmc-fcs-formplugin", new Object[0]));
			} else if ("bizbill".equals(prop)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择【适用业务单据】。",
						"BalanceModelEdit_5", "tmc-fcs-formplugin", new Object[0]));
			}
			return false;
		} else if ("entry".equals(entryName)) {
			if (key.equals("calcount") && !"am_strategy".equals(bill.getString("number"))) {
				this.getView().showTipNotification(ResManager.loadKDString("当【参与计算单据（或基础资料）】为账户管理策略时，才需要维护此字段。",
						"BalanceModelEdit_6", "tmc-fcs-formplugin", new Object[0]));
				return false;
			} else if (!key.equals("calcount") && "am_strategy".equals(bill.getString("number"))) {
				this.getView().showTipNotification(ResManager.loadKDString("当【参与计算单据（或基础资料）】为账户管理策略时，不需要维护此字段。",
						"BalanceModelEdit_7", "tmc-fcs-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the selectable field tree of the row's bill, filtered by key: basedata props without
	 * the primary key for calaccount and accountbank, currency props for calcurrency, and integer
	 * props outside child entries for calcount. calBill is dereferenced without a check, so
	 * callers run checkBillMustInput first.
	 */
	private void clickEntryInfo(String entryName, String key, String prop) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
		DynamicObject calBill = (DynamicObject)this.getModel().getValue(prop, rowIndex);
		String billNumber = calBill.getString("number");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
		
		PropTreeBuildOption option = null;
		if ("calaccount".equals(key)) {
			option = new PropTreeBuildOption(null, BasedataProp.class);
			option.setIncludeBDPropPK(false);
		} else if ("calcurrency".equals(key)) {
			option = new PropTreeBuildOption(null, CurrencyProp.class);
		} else if ("accountbank".equals(key)) {
			option = new PropTreeBuildOption(null, BasedataProp.class);
			option.setIncludeBDPropPK(false);
		} else if ("calcount".equals(key)) {
			// 联查单据中整型的字段
			option = new PropTreeBuildOption();
			option.addMatchedClassTypes(IntegerProp.class);
			option.setIncludeBDPropPK(false);
			option.setIncludeChildEntity(false);
		}
		
		// These options apply to every matched key; any other key leaves option null and no picker
		// is opened.
		if (option != null) {
			option.setIncludeBDRefProp(false);
			option.setSpecialTreatmentMulBDProp(true);
			option.setIncludeEntryEntityAsKeyPrefix(true);
			TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
			showSelectFieldForm(treeNode, key);
		} 
	}
	
	/**
	 * Opens the condition editor with the row's saved condition JSON, which is null before a
	 * condition has been set, and the calbill property tree serialized to JSON.
	 */
	private void clickApplyCondition() {
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
		DynamicObject calBill = (DynamicObject)this.getModel().getValue("calbill", rowIndex);
		String billNumber = calBill.getString("number");
		String json = (String)this.getModel().getValue("applycondition_tag", rowIndex);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
		
		PropTreeBuildOption option = new PropTreeBuildOption();
		option.setCurrentEntity(billNumber);
		TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
		String fldNodes = SerializationUtils.toJsonString(billTreeNode);
		
		showConditionForm(json, mainType.getName(), fldNodes);
		
	}
	
	/**
	 * Only custom rows may edit the microservice. The row's current config is passed in as
	 * "config", and the dialog's result returns under action id "mserviceconfig".
	 */
	private void clickMicroService() {
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
		boolean custom = (boolean)this.getModel().getValue("custom", rowIndex);		
		if (!custom) {
			this.getView().showTipNotification(ResManager.loadKDString("“是否自定义”为否时，不允许维护微服务。",
					"BalanceModelEdit_2", "tmc-fcs-formplugin", new Object[0]));
		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("fcs_microservice");
			parameter.setCustomParam("eventnumber", "eventnumber");
			parameter.setCustomParam("type", "cosmic");
			parameter.setCustomParam("config", this.getModel().getValue("mserviceconfig_tag", rowIndex));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, "mserviceconfig"));
			this.getView().showForm(parameter);
		}
	}
	
	/**
	 * The action id is the clicked control key, so closedCallBack can route the selected field
	 * back to the field that opened the picker.
	 */
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	
	/**
	 * The condition form gets the current condition JSON, the entity name and the field tree. Its
	 * result returns under action id "applyconditiondesc", handled by setApplyConditionInfo.
	 */
	private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fcs_ctrlcondition");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("onlyheadfield", "false");
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.getCustomParams().put("hiddenexpression", "true");
		showParameter.setCloseCallBack(new CloseCallBack(this, "applyconditiondesc"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        // The action id is the key given to CloseCallBack when the form was opened; returnData is
        // cast to a field-key string for the field pickers, a condition JSON string for the
        // condition form and a JSONObject for the microservice form.
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        int row;
        DynamicObject bizBill;
        switch (sourceFldKey) {
        case "accountbank" :
        	row = this.getModel().getEntryCurrentRowIndex("bizbillset");
        	bizBill = (DynamicObject)this.getModel().getValue("bizbill", row);
        	// The bill is read again from the current row, so the result is applied to whichever
        	// row is current when the picker closes.
        	receiveSelectField(bizBill, (String) returnData, "accountbankprop", sourceFldKey, "bizbillset");
	        break;
        case "calcount" :
        	row = this.getModel().getEntryCurrentRowIndex("entry");
        	bizBill = (DynamicObject)this.getModel().getValue("calbill", row);
        	receiveSelectField(bizBill, (String) returnData, "countprop", sourceFldKey, "entry");
	        break;
        case "calaccount" :
        	row = this.getModel().getEntryCurrentRowIndex("entry");
        	bizBill = (DynamicObject)this.getModel().getValue("calbill", row);
        	receiveSelectField(bizBill, (String) returnData, "accountprop", sourceFldKey, "entry");
	        break;
        case "calcurrency" :
        	row = this.getModel().getEntryCurrentRowIndex("entry");
        	bizBill = (DynamicObject)this.getModel().getValue("calbill", row);
        	receiveSelectField(bizBill, (String) returnData, "currencyprop", sourceFldKey, "entry");
	        break;
        case "applyconditiondesc" :
        	setApplyConditionInfo((String) returnData);
        	break;
        case "mserviceconfig" :
        	// A null result leaves the existing configuration unchanged; otherwise the whole JSON
        	// is stored and its "servicename" is shown in the microservice field.
        	if (returnData != null) {
        		JSONObject json = ((JSONObject)returnData);
        		this.getModel().setValue("mserviceconfig_tag", json);
        		this.getModel().setValue("microservice", json.get("servicename"));
        	}
	        break;
        }
	}
	
	/**
	 * A blank result changes nothing. Otherwise the raw JSON goes into the hidden tag and the
	 * condition's expression description into the visible field. A description longer than 50
	 * characters is cut to its first 40 plus "......", so a 60-character description shows as 46
	 * characters.
	 */
	private void setApplyConditionInfo(String returnData) {
		if (StringUtils.isNotBlank(returnData)) {
			CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
			int row = this.getModel().getEntryCurrentRowIndex("entry");
			this.getModel().setValue("applycondition_tag", returnData, row);
        	
        	String desc = condition.getExprDesc();
        	if (desc.length() > 50) {
        		desc = desc.substring(0, 40) + "......";
        	}
        	this.getModel().setValue("applyconditiondesc", desc, row);
		}
	}
	
	/**
	 * Does nothing when the returned key is blank. Otherwise it resolves the key's full caption
	 * against the bill's metadata, writes the key into filedProp through the helper, then writes
	 * the caption into the visible fieldName on the current row of entryName. Because the caption
	 * is non-empty, the clearLinkInfo branch in propertyChanged leaves the stored key in place.
	 */
	private void receiveSelectField(DynamicObject bizBill, String returnPropName, String filedProp, String fieldName, String entryName) {
		String billNumber = bizBill.getString("number");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
		if (!StringUtils.isBlank(returnPropName)) {
		    String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
		    int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
		    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), filedProp, returnPropName, rowIndex);
		    this.getModel().setValue(fieldName, fieldCaption, rowIndex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the calbill F7 is checked: on a custom row it shows a tip and cancels the
		// selection, and every other case passes through.
		String key = evt.getProperty().getName();
		if ("calbill".equals(key)) {			
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
			boolean custom = (boolean)this.getModel().getValue("custom", rowIndex);
			if (custom) {
				this.getView().showTipNotification(ResManager.loadKDString("微服务开关为是不需要设置此信息。",
						"BalanceModelEdit_4", "tmc-cim-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}
}
