// Replacement of the maker's library: loading and saving data objects through the host's services.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Map;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** "FromCache" loads read the store directly (the stand-in keeps no data cache). */
public class TmcDataServiceHelper {

    /** The objects with these pks (missing ones left out), by pk. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entity) {
        return BusinessDataServiceHelper.loadFromCache(entity, new QFilter("id", "in", pkIds).toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    /** The object with the pk, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The objects with these pks, in that order (missing ones left out). */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return Orm.load(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pkIds)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }
}
