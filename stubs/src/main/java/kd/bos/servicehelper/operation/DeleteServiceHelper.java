// Stand-in for the host platform: deletes data objects with their entry rows.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Orm;
import host.OrmSql;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Collects the primary keys that match the filters, then deletes by those keys.
 */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(EntityMetadataCache.getDataEntityType(entity), OrmSql.queryPrimaryKeys(entity, filters, null, -1));
    }

    public static int delete(DynamicObjectType entityType, Object[] pks) {
        return Orm.delete((MainEntityType) entityType, Arrays.asList(pks));
    }
}
