package kd.tmc.fcs.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of the risk screening, one fcs_riskconfig record per setting key.
 */
public class RiskChangeServiceHelper {

    private static final String ENTITY_RISKCONFIG = "fcs_riskconfig";

    /**
     * The value of a risk setting as text, or null when the setting does not exist.
     */
    public static String loadRiskParamValue(String key) {
        DynamicObject config = QueryServiceHelper.queryOne(ENTITY_RISKCONFIG, "paramvalue", new QFilter("number", "=", key).toArray());
        return config == null ? null : config.getString("paramvalue");
    }
}
