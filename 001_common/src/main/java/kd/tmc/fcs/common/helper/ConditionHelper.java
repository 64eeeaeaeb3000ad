package kd.tmc.fcs.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 * The business filter of a schedule proposal: the condition editor over a business entity, and
 * the readable text of the condition it returns (field bizfilter; its JSON is kept in
 * bizfilterconfig_tag by the caller).
 */
public class ConditionHelper {

    private static final int DESCRIBE_MAX_LENGTH = 500;

    /**
     * Opens the condition editor fcs_ctrlcondition (modal) over the fields of entityNumber, starting
     * from the stored condition JSON; the edited condition returns through callBack.
     */
    public static void openFilter(String entityNumber, String conditionJson, IFormView view, CloseCallBack callBack) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", mainType.getName());
        showParameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(treeNode));
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Sets bizfilter to the translated text of the returned condition (CRCondition JSON), cut to
     * 500 characters; a blank translation gives an empty text.
     */
    public static void setFilterDescribe(Object returnData, IDataModel model) {
        String condition = returnData == null ? null : returnData.toString();
        if (StringUtils.isBlank(condition)) {
            return;
        }
        CRCondition filter = SerializationUtils.fromJsonString(condition, CRCondition.class);
        String describe = StringUtils.isBlank(filter.getExprTran()) ? "" : filter.getExprTran();
        if (describe.length() > DESCRIBE_MAX_LENGTH) {
            describe = describe.substring(0, DESCRIBE_MAX_LENGTH);
        }
        model.setValue("bizfilter", describe);
    }
}
