/*
 * Edits a field-mapping record that pairs fields of a destination entity with fields picked from a
 * source entity. When a new record is created, the entry grid gets one row per eligible
 * destination field. Once a source entity is set, clicking a row's source caption opens a modal
 * field picker, and its close callback writes the chosen key and caption back to the current row.
 * The beforeculling flag shows or hides the two culling lookups. Their lists are limited to the
 * chosen source entity, and both are emptied when that entity changes.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

public class ErrorFieldMapEdit extends AbstractBasePlugIn
		implements BeforeF7SelectListener {
	
	/**
	 * 目标实体中参与字段映射的字段名称
	 */
	private final Set<String> visitField = new HashSet<>(Arrays.asList("company" , // 公司
			"billno", // 单据编号
			"bizdate",
			"biztime",
			"account", // 银行账户
			"counterparty", // 往来户
			"oppunit",
			"debitamount", // 借方金额
			"creditamount", // 贷方金额
			"description", // 摘要说明
			"paybank",// 开户行
			"oppbank"));// 对方开户行
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A click on the caption field opens the field picker instead of editing it. The two
		// culling lookups take this plugin as their F7 listener so their lists can be filtered.
		this.addClickListeners(new String[] {"srcfieldname"});
		BasedataEdit sceneCulling = this.getControl("sceneculling");
        sceneCulling.addBeforeF7SelectListener(this);
        BasedataEdit featureCulling = this.getControl("featureculling");
        featureCulling.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		setFieldMapPolicy();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setFieldVisible();
	}
	
	/**
	 * 设置字段映射规则
	 */
	private void setFieldMapPolicy() {
		// destentity must hold an entity record here, because getMainType reads its number to load
		// the metadata.
		MainEntityType destEntityType = getMainType("destentity");
		List<IDataEntityProperty> allFields = new ArrayList<>();
		int allFieldCount = 0;
		// 汇总目标实体下可参与转换的字段
		for (EntityType entityType : destEntityType.getAllEntities()
				.values()) {
			for (IDataEntityProperty property : entityType.getFields()
					.values()) {
				// A field qualifies only if its name is in visitField, it is a field handle, it is
				// marked isConvertTote and EntityParseHelper accepts it as a conversion field.
				if (!visitField.contains(property.getName())
						|| !(property instanceof IFieldHandle)) {
					continue;
				}
				IFieldHandle fieldHandle = (IFieldHandle) property;
				if (!fieldHandle.isConvertTote() || !EntityParseHelper
						.isSupportConvField(destEntityType, property)) {
					continue;
				}
				allFields.add(property);
				allFieldCount++;
			}
		}
		// 对这些字段进行排序
		allFields.sort(new FieldSeqComparator(destEntityType));
		// 设置数据模型，给字段分录预装行
		int rowCount = getModel().getEntryRowCount("entry");

		// The entry is resized to exactly allFieldCount rows. With 1 existing row and 3 fields, 2
		// rows are added; with 5 rows and 3 fields, rows 4 and 3 are deleted.
		if (rowCount < allFieldCount) {
			getModel().batchCreateNewEntryRow("entry",
					allFieldCount - rowCount);
		}
		if (rowCount > allFieldCount) {
			// Deleting from the last index down keeps the indexes of the rows not yet deleted
			// unchanged.
			for (int rowIndex = rowCount - 1; rowIndex >= allFieldCount; rowIndex--) {
				getModel().deleteEntryRow("entry", rowIndex);
			}
		}
		int rowIndex = 0;
		// Rows are filled in comparator order, so row i gets the key and full caption of the i-th
		// sorted field. Only destfield and destfieldname are written, so srcfield values already
		// on a row stay as they were.
		for (IDataEntityProperty property : allFields) {
			DynamicProperty field = (DynamicProperty) property;
			String targetFieldKey = field.getName();
			String targetFieldName = EntityParseHelper
					.buildPropFullCaption(property);
			getModel().setValue("destfield", targetFieldKey, rowIndex);
			getModel().setValue("destfieldname", targetFieldName,
					rowIndex);
			rowIndex++;
		}
	}
	
	/**
	 * 返回实体属性主实体元数据
	 * 
	 * @param prop
	 *            实体属性key
	 * @return 主实体元数据
	 */
	private MainEntityType getMainType(String prop) {
		DynamicObject destEntity = (DynamicObject) getModel()
				.getValue(prop);
		return EntityMetadataCache
				.getDataEntityType(destEntity.getString("number"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A change to the source caption may clear its key, and beforeculling toggles the culling
		// lookups. A new source entity empties both culling values, because their lists were
		// filtered by the previous source entity.
		String key = e.getProperty().getName();
		if ("srcfieldname".equals(key)){
			this.doClearFieldValue(e.getChangeSet());
		}else if ("beforeculling".equals(key)){
			setFieldVisible();
		}else if ("srcentity".equals(key)){
			//清空掉剔除条件
			getModel().setValue("featureculling",null);
			getModel().setValue("sceneculling",null);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if("srcfieldname".equals(key)){
			// The picker needs the source entity's fields, so it opens only after checkMustInput
			// accepts srcentity.
			if(TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "srcentity")) {
				this.doClickSourceField();
			}
		}
	}
	
	/**
	 * 根据是否事前剔除设置剔除条件字段的可见性
	 */
	private void setFieldVisible() {
		boolean isBeforeCulling = (boolean)getModel().getValue("beforeculling");
		this.getView().setVisible(isBeforeCulling, "featureculling","sceneculling");
	}

	
	private void doClickSourceField(){
		// 获取目标实体
		MainEntityType targetMainType = this.getMainType("destentity");
		// 找到目标字段
		int row = getModel().getEntryCurrentRowIndex("entry");
		// The current row's destfield key is resolved against the destination metadata. If it is
		// not found there, no picker is shown.
		String targetFieldValue = (String) getModel().getValue("destfield", row);
		IDataEntityProperty targetProperty = targetMainType.findProperty(targetFieldValue);
		if (targetProperty == null){
			return;
		}
		// 获取来源实体
		MainEntityType sourceMainType = this.getMainType("srcentity");
		// 树形节点创建选项
		PropTreeBuildOption option = new PropTreeBuildOption();
		option.setIncludeChildEntity(false);
		option.setIncludeBDPropPK(false);
		option.setOnlyPhysicsField(true);
		option.setIncludeEntryEntityAsKeyPrefix(true);
		// 创建源单树形节点
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType,option);
		showSelectFieldForm(srcBillNode);
	}
	/**
	 * 显示选择字段表单
	 * 
	 */
	private void showSelectFieldForm(TreeNode srcBillNode) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		// The tree goes to the botp_selectfield form as JSON. The action id srcfieldname routes
		// the form's close back to closedCallBack.
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, "srcfieldname"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent args) {
		super.closedCallBack(args);
		String actionId = args.getActionId();
		if ("srcfieldname".equals(actionId)) {
			MainEntityType mainType = this.getMainType("srcentity");
			this.receiveSelectField(mainType, (String) args.getReturnData());
		}
	}
	
	/**
	 * 接收到选择字段的返回数据设置到字段表格
	 * 
	 * @param mainType
	 * @param returnPropName
	 */
	private void receiveSelectField(MainEntityType mainType, String returnPropName) {
		// A blank return leaves the row unchanged. Otherwise the chosen key and its full caption
		// are written to the row that is current when the callback runs.
		if (StringUtils.isBlank(returnPropName)) {
			return;
		}
		String fieldCaption = EntityParseHelper
				.buildPropFullCaption(mainType, returnPropName);
		int row = getModel().getEntryCurrentRowIndex("entry");
		getModel().setValue("srcfield", returnPropName, row);
		getModel().setValue("srcfieldname", fieldCaption, row);
	}
	
	private void doClearFieldValue(ChangeData[] changeDatas){
		for(ChangeData changeData:changeDatas){
			// Only rows whose new caption is blank lose their srcfield, so the key and the caption
			// do not disagree.
			if(StringUtils.isBlank(changeData.getNewValue())){
				getModel().setValue("srcfield",null,changeData.getRowIndex());
			}
		}
	}
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        if ("sceneculling".equals(property) || "featureculling".equals(property)) {
            // Both culling lists are limited to records whose billentity equals the source
            // entity's primary key. Without a source entity the lookup is cancelled.
            boolean mustInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "srcentity");
            if (mustInput) {
                DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParam.getQFilters();
                qFilters.add(new QFilter("billentity", "=", srcEntity.getPkValue()));
            } else {
                //要弹出剔除条件，必须要有源实体
                evt.setCancel(true);
            }
        }
    }
}
