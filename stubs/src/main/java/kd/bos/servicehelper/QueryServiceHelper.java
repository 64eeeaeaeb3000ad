// Stand-in for the host platform: queries of entity rows (select lists and filters compiled to SQL joins over the entity tables).
package kd.bos.servicehelper;

import java.util.List;

import host.OrmSql;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Forwards each query to the store's SQL layer; queryOne and exists ask it for at most one row.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return OrmSql.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return OrmSql.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return OrmSql.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmSql.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return OrmSql.queryDataSet(entity, selectFields, filters, orderBy, -1);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return OrmSql.queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return OrmSql.queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmSql.queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }
}
