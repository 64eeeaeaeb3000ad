/*
 * Builds the form's entity type at runtime from the DynamicParamBean passed as JSON in the custom
 * parameter operParam, then fills it. getEntityType runs first and adds one field per parameter.
 * afterCreateNewData later writes each parameter's value into those fields. Both methods parse the
 * same parameter again, so field names match only while they build them the same way.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.GetEntityTypeEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * 调度参数表单 (fcs_schedule_paramop), embedded by the job and operation dialogs: one field per parameter
 * of the DynamicParamBean passed as the custom parameter "operParam", named uniqueKey + number, with the
 * parameter's caption, its combo items, its must-input flag and its value (paramval).
 */
public class ScheduleParamOpPlugin extends AbstractFormPlugin {

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        DynamicParamBean bean = getParamBean();
        MainEntityType type = new MainEntityType(e.getOriginalEntityType().getName());
        for (ParamEntryBean param : bean.getParams()) {
            // For example, uniqueKey "PD001-" and number "amt" give the field "PD001-amt";
            // afterCreateNewData must build the same name to find the field.
            String fieldName = bean.getUniqueKey() + param.getNumber();
            FieldProp prop;
            // A parameter with any combo items becomes a combo field, its value-to-caption items
            // copied in order; any other parameter becomes a text field.
            if (EmptyUtil.isNoEmpty(param.getComboItems())) {
                ComboProp combo = new ComboProp(fieldName, "combo");
                combo.getItems().putAll(param.getComboItems());
                prop = combo;
            } else {
                prop = new TextProp(fieldName, "text");
            }
            // When the name is blank, the caption falls back to the parameter number.
            prop.setDisplayName(new LocaleString(EmptyUtil.isBlank(param.getName()) ? param.getNumber() : param.getName()));
            prop.setMustInput(param.isMustInput());
            type.addProperty(prop);
        }
        e.setNewEntityType(type);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicParamBean bean = getParamBean();
        for (ParamEntryBean param : bean.getParams()) {
            // Values can be set only after getEntityType has added these fields; a null paramval
            // leaves the field empty.
            this.getModel().setValue(bean.getUniqueKey() + param.getNumber(), param.getParamval());
        }
    }

    private DynamicParamBean getParamBean() {
        String operParam = (String) this.getView().getFormShowParameter().getCustomParam("operParam");
        return JSONObject.parseObject(operParam, DynamicParamBean.class);
    }
}
