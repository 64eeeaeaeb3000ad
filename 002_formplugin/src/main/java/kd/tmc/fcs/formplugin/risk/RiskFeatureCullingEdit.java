/*
 * Edit page for screening feature culling rules. A change to feature_tag is copied, capped in
 * length, into the feature and featureshow fields. Clicking the destination field name opens the
 * platform field picker over the text fields of the error data entity. The close callback writes
 * the chosen property key and its full caption into the current entry row, and the featureset
 * operation is forwarded as a click on the feature control.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 筛查特征剔除规则单据编辑页插件
 */
public class RiskFeatureCullingEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes destfieldname clickable so it opens the field picker.
        this.addClickListeners(new String[]{"destfieldname"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("feature_tag".equals(key)) {
            String featureTag = (String) this.getModel().getValue("feature_tag");
            // Text longer than 255 characters is cut to its first 250 (300 characters keep 250).
            // Text of 255 or fewer, or an empty value, is copied as is.
            if (EmptyUtil.isNoEmpty(featureTag) && featureTag.length() > 255) {
                featureTag = featureTag.substring(0, 250);
            }
            // The same value goes to both the stored and the shown field.
            this.getModel().setValue("feature", featureTag);
            this.getModel().setValue("featureshow", featureTag);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("destfieldname".equals(control.getKey())) {
            this.doClickDestField();
        }
    }

    /**
     * 目标字段单击
     */
    private void doClickDestField() {
        // 获取错误数据底表元数据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("fcs_errordata");
        // Only TextProp properties are offered in the tree.
        PropTreeBuildOption option = new PropTreeBuildOption(null, TextProp.class);
        option.setCurrentEntity("fcs_errordata");
        // Child entities and base data reference properties are excluded, so only header text
        // fields of fcs_errordata appear.
        option.setIncludeChildEntity(false);
        option.setIncludeBDRefProp(false);
        // 动态生成错误数据底表的属性树
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(targetMainType, option);
        this.showSelectFieldForm(srcBillNode);
    }

    /**
     * 显示实体属性树
     */
    private void showSelectFieldForm(TreeNode srcBillNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        // The tree reaches the picker as JSON in the treenodes custom parameter.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The destfieldname action id routes the picker's result into closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "destfieldname"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if ("destfieldname".equals(actionId)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("fcs_errordata");
            // The picker returns the selected property name as a string.
            this.receiveSelectField(mainType, (String) args.getReturnData());
        }
    }

    private void receiveSelectField(MainEntityType mainType, String returnPropName) {
        // A blank result leaves the row unchanged.
        if (StringUtils.isBlank(returnPropName)) {
            return;
        }
        // The full caption is the readable name shown in destfieldname, while destfield keeps the
        // property key.
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        // Both values go to the entry's current row.
        int row = this.getModel().getEntryCurrentRowIndex("entry");
        this.getModel().setValue("destfield", returnPropName, row);
        this.getModel().setValue("destfieldname", fieldCaption, row);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("featureset".equals(operateKey)) {
            LargeTextEdit control = this.getView().getControl("feature");
            // Forwards the featureset operation as a click on the feature large-text control.
            control.click();
        }
    }

}
