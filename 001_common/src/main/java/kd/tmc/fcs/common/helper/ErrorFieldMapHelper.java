package kd.tmc.fcs.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The error data field map (fcs_errorfieldmap): which field of a source bill fills which field of
 * the error data (entry rows srcfield -> destfield).
 */
public class ErrorFieldMapHelper {

    private static final String ENTITY = "fcs_errorfieldmap";

    /**
     * The field map whose source bill is the entity, or null when there is none.
     */
    public static DynamicObject getErrorFieldMapBySrcEntity(String srcEntityNumber) {
        QFilter filter = new QFilter("srcentity", "=", srcEntityNumber);
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), ENTITY);
    }

    /**
     * The source field mapped to the error data field, or null when the map has none.
     */
    public static String querySrcFieldPropByDestField(DynamicObjectCollection entry, String destField) {
        for (DynamicObject row : entry) {
            if (destField.equals(row.getString("destfield"))) {
                return row.getString("srcfield");
            }
        }
        return null;
    }
}
