// Replacement of the maker's library: the organisations a user is authorised for.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The stand-in's permission model: every bos_org row is authorised, whatever the user, app, entity or item. */
public class TmcOrgDataHelper {

    /** The ids (Long) of the authorised organisations. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getAuthorizedBankOrgId(long userId, String appId, String entityNumber, String permItemId) {
        List<T> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add((T) Long.valueOf(row.getLong("id")));
        }
        return ids;
    }

    /** id in (the authorised organisations). */
    public static QFilter getAuthorizedBankOrgFilter(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> ids = getAuthorizedBankOrgId(userId, appId, entityNumber, permItemId);
        return new QFilter("id", "in", ids);
    }

    public static DynamicObject getOrgById(long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    }
}
