/*
 * Dialog for choosing a business operation for a schedule and filling in its parameters.
 * afterCreateNewData copies the opener's initdata into the model and calls showOperParam.
 * showOperParam loads the parameter definition for the chosen app, entity and operation, embeds
 * fcs_schedule_paramop in the flexpanelparam container, and caches both that page id and the
 * serialized definition. Changing operatekey reloads the embedded form. On OK, the operation map
 * and the values read back from the embedded page are returned to the parent as JSON, and the
 * dialog closes.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

public class ScheduleOperConfigPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the embedded parameter page id. showOperParam writes it and
     * storeParamValue reads it.
     */
    private static final String PARAM_PAGEID = "paramPageId";
    private static final String BUTTON_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BUTTON_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // initdata is the map passed by the opener. Its keys mirror those getOperation returns,
        // except that index is stored in the model as entryindex.
        Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
        if (EmptyUtil.isNoEmpty(initData)) {
            this.getModel().setValue("bizapp", initData.get("bizapp"));
            this.getModel().setValue("bussiness", initData.get("bussiness"));
            this.getModel().setValue("operatekey", initData.get("operatekey"));
            this.getModel().setValue("entryindex", initData.get("index"));
            this.getModel().setValue("issingle", initData.get("issingle"));
            this.getModel().setValue("eachbatchsize", initData.get("eachbatchsize"));
        }
        // Runs even without initdata, but does nothing while bussiness is null.
        this.showOperParam();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
        if (EmptyUtil.isNoEmpty(initData)) {
            String bussiness = (String) initData.get("bussiness");
            // The operatekey combo items are built from the entity in initdata once the data is
            // bound, and then the stored operatekey is set again.
            ScheduleBussinessOperateHelper.setOperateComboItems(bussiness, this.getView());
            String oper = (String) initData.get("operatekey");
            if (EmptyUtil.isNoEmpty(oper)) {
                this.getModel().setValue("operatekey", oper);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("operatekey".equals(propName)) {
            // Only the first change is read. An empty new value leaves the current parameter form
            // in place.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (EmptyUtil.isNoEmpty(newValue)) {
                this.showOperParam();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BUTTON_OK.equals(key)) {
            // A KDBizException, such as one for a missing required parameter, is shown as an error
            // and leaves the dialog open.
            try {
                this.returnDataToParentAndClose();
            } catch (KDBizException exception) {
                this.getView().showErrorNotification(exception.getMessage());
            }
        }
    }

    /**
     * Without an operation, a tip is shown and nothing is returned. storeParamValue can throw
     * before returnDataToParent, so an invalid parameter stops both the return and the close.
     */
    private void returnDataToParentAndClose() {
        Map<String, Object> data = this.getOperation();
        if (null==data){
            this.getView().showTipNotification(ResManager.loadKDString("业务操作不能为空。", "ScheduleOperConfigPlugin_0", "tmc-fcs-formplugin"));
            return;
        }
        this.storeParamValue(data);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
        this.getView().close();
    }

    /**
     * Reads every property of the embedded page's model and adds two maps to data. operParam holds
     * the raw values, and operParamName holds display text, using combo captions where known. Both
     * are keyed by "field:display name", e.g. "abc-type:Type".
     */
    private void storeParamValue(Map<String, Object> data) {
        String pageId = this.getPageCache().get(PARAM_PAGEID);
        // Needs showOperParam to have run with a non-null bussiness; only then is the page id
        // present in the cache.
        IFormView paramView = SessionManager.getCurrent().getView(pageId);
        DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        Map<String, Object> paramMap = new HashMap<>(props.size() * 2);
        Map<String, Object> paramNameMap = new HashMap<>(props.size() * 2);
        Map<String, JSONObject> paramComBoxMap = null;
        while (its.hasNext()) {
            IDataEntityProperty prop = its.next();
            String fieldName = prop.getName();
            Object value = paramView.getModel().getValue(fieldName);
            // Required big-int fields fail only on null, while other required fields fail on
            // EmptyUtil.isEmpty.
            if (prop instanceof BigIntProp) {
                boolean isMustInput = ((BigIntProp) prop).isMustInput();
                if (isMustInput && value == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin"), prop.getDisplayName()));
                }
            } else if (prop instanceof FieldProp) {
                boolean isMustInput = ((FieldProp) prop).isMustInput();
                if (isMustInput && EmptyUtil.isEmpty(value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin"), prop.getDisplayName()));
                }
            }
            Object nameVal = value;
            if (prop instanceof ComboProp) {
                // The caption map is built at most once per call, from the definition JSON cached
                // under "operParam".
                if (null == paramComBoxMap) {
                    String paramBeanStr = getPageCache().get("operParam");
                    DynamicParamBean bean = JSONObject.parseObject(paramBeanStr, DynamicParamBean.class);
                    paramComBoxMap = ScheduleBussinessOperateHelper.getParamComBoxMap(bean);
                }
                // The last "-" segment of the field name is the key in the caption map, e.g.
                // "abc-type" gives "type".
                String[] split = StringUtils.split(fieldName, "-");
                String realKey = split[split.length - 1];
                JSONObject json = paramComBoxMap.get(realKey);

                if (null!= json){
                    Object val = json.get(value);
                    // A value with no caption keeps the raw value as its display text.
                    nameVal = null!=val?val:value;
                }
            }
            String fieldKey = fieldName + ":" + prop.getDisplayName().getLocaleValue();
            paramMap.put(fieldKey, value);
            paramNameMap.put(fieldKey, nameVal);
        }
        data.put("operParam", paramMap);
        data.put("operParamName", paramNameMap);
    }


    /**
     * Returns null when no operation is chosen. Otherwise it returns the key, its display name
     * taken from the form design of bussiness, and entryindex sent back as index, so the keys
     * match what initdata uses.
     */
    private Map<String, Object> getOperation() {
        String operValue = (String) this.getModel().getValue("operatekey");
        if (EmptyUtil.isEmpty(operValue)) {
            return null;
        }
        String bussValue = (String) this.getModel().getValue("bussiness");
        Map<String, Object> op = new HashMap<>(10);
        op.put("operatekey", operValue);
        op.put("operatename", FormDesignDao.getOperationName(bussValue, operValue));
        op.put("index", this.getModel().getValue("entryindex"));
        op.put("issingle", this.getModel().getValue("issingle"));
        op.put("eachbatchsize", this.getModel().getValue("eachbatchsize"));
        return op;
    }

    private void showOperParam() {
        Object appId = getModel().getValue("bizapp");
        Object bussiness = getModel().getValue("bussiness");
        Object oper = getModel().getValue("operatekey");
        // paramVal holds earlier values from initdata, keyed by the definition's unique key joined
        // to a parameter number.
        Map<String, Object> initData = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Map<String, Object> paramVal = null;
        if (initData != null) {
            Object paramObj = initData.get("param");
            if (paramObj != null) {
                paramVal = (Map<String, Object>) initData.get("param");
            }
        }
        if (bussiness != null) {
            // appId is cast to DynamicObject, so bizapp must be set whenever bussiness is.
            QFilter[] qf = new QFilter[]{
                    new QFilter("bizapp", "=", ((DynamicObject) appId).getPkValue()),
                    new QFilter("bussiness", "=", bussiness),
                    new QFilter("operatekey", "=", oper)
            };
            List<DynamicParamBean> params = ScheduleBussinessOperateHelper.getParamList(qf);
            FormShowParameter para = new FormShowParameter();
            if (params.size() > 0) {
                DynamicParamBean model = params.get(0);
                if (paramVal != null && paramVal.size() > 0) {
                    String key = model.getUniqueKey();
                    List<ParamEntryBean> allParams = model.getParams();
                    Object val;
                    for (ParamEntryBean each : allParams) {
                        // With unique key "k" and parameter number "n1", the lookup key is "kn1";
                        // each value found is written into the definition before it is shown.
                        val = paramVal.get(key + each.getNumber());
                        if (val != null) {
                            each.setParamval(val.toString());
                        }
                    }
                }
                para.setFormId("fcs_schedule_paramop");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(model));
                this.getView().showForm(para);
            } else {
                para.setFormId("fcs_schedule_paramop");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamBean()));
                this.getView().showForm(para);
            }
            // storeParamValue reads both cache entries: the JSON to build combo captions, and the
            // page id to reach the embedded model.
            this.getPageCache().put("operParam", (String) para.getCustomParam("operParam"));
            this.getPageCache().put(PARAM_PAGEID, para.getPageId());
        }
    }


}
