// Stand-in for the host platform: loads whole data objects (references, entries) from the store.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Orm;
import host.OrmSql;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole objects through the store by primary key, with no cache in between.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The object with the pk, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> objs = Orm.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk));
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * Ignores selectFields, unlike the platform, which fills only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> pks = OrmSql.queryPrimaryKeys(entity, filters, orderBy, -1);
        return Orm.load(EntityMetadataCache.getDataEntityType(entity), pks).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
