package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * Operations of a bill offered for choice in a combo.
 */
public class BillOperationHelper {

    /**
     * Puts the operations of the bill entityNumber whose type is one of opTypes (null: all of them)
     * on the combo comboKey (value the operation key, caption its name), in the order the bill
     * declares them.
     */
    public static void setOperateComboItem(IFormView view, String entityNumber, List<String> opTypes, String comboKey) {
        List<ComboItem> items = new ArrayList<>(8);
        Map<String, Map<String, String>> operations = EntityMetadataCache.getDataEntityType(entityNumber).getOperations();
        for (Map.Entry<String, Map<String, String>> op : operations.entrySet()) {
            if (opTypes == null || opTypes.contains(op.getValue().get("type"))) {
                items.add(new ComboItem(new LocaleString(op.getValue().get("name")), op.getKey()));
            }
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }
}
