package kd.tmc.fcs.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * Application parameters, one fcs_appparameter record per application, org and parameter key.
 */
public class FcsParameterHelper {

    private static final String ENTITY_APPPARAMETER = "fcs_appparameter";

    /**
     * A parameter of this application as a switch: "1" or "true" means on; a missing parameter is
     * off.
     */
    public static boolean getAppBoolParameter(long orgId, String key) {
        String value = getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * The value of a parameter, or null when it is not set for the org.
     */
    public static String getAppStringParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("org", "=", orgId);
        filter.and("number", "=", key);
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY_APPPARAMETER, "paramvalue", filter.toArray());
        return param == null ? null : param.getString("paramvalue");
    }
}
