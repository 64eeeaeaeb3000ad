// Replacement of the maker's library: takes the condition the condition editor returns into a form.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExpressionFromHelper {

    /** When the editor returned a condition (CRCondition JSON): the JSON into the tag field, its description into the description field. */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent event, String descField, String tagField, AbstractFormPlugin plugin) {
        Object returnData = event.getReturnData();
        if (returnData == null || EmptyUtil.isBlank(returnData.toString())) {
            return;
        }
        String json = returnData.toString();
        CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
        IDataModel model = plugin.getModel();
        model.setValue(tagField, json);
        model.setValue(descField, condition.getExprDesc());
    }
}
