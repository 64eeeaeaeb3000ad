// Replacement of the maker's library: input helpers of forms (required fields, values set without change events).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** True when every field has a value; otherwise a tip names the empty fields (the flag is not used). */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... fields) {
        List<String> missing = new ArrayList<>();
        for (String field : fields) {
            if (EmptyUtil.isEmpty(model.getValue(field))) {
                IDataEntityProperty p = model.getDataEntityType().findProperty(field);
                missing.add(p == null ? field : p.getDisplayName().getLocaleValue());
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        view.showTipNotification("请填写“" + String.join("”、“", missing) + "”。");
        return false;
    }

    /** Sets or clears the required mark of the fields' controls. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
        for (String field : fields) {
            view.updateControlMetadata(field, Collections.singletonMap("mustInput", mustInput));
        }
    }

    /** Sets a field without property-changed events. */
    public static void setValWithoutDataChanged(IDataModel model, String field, Object value) {
        setWithoutEvents(model, field, value, -1);
    }

    /** Sets a field of an entry row without property-changed events and shows the new value. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String field, Object value, int rowIndex) {
        setWithoutEvents(model, field, value, rowIndex);
        view.updateView(field, rowIndex, -1);
    }

    /** Sets a field (of the entry row, or of the head or current row for -1) between beginInit and endInit. */
    private static void setWithoutEvents(IDataModel model, String field, Object value, int rowIndex) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        try {
            model.setValue(field, value, rowIndex);
        } finally {
            formModel.endInit();
        }
    }
}
