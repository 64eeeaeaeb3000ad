// Stand-in for the host platform: saves data objects (new ones get ids; head and entry rows are inserted or updated).
package kd.bos.servicehelper.operation;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }
}
