// Replacement of the maker's library: running an entity operation on records given by their pks.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /** Loads the records (missing pks left out) and runs the operation on them through the host. */
    public static OperationResult execOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] objs = TmcDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        return OperationServiceHelper.executeOperate(opKey, entity, objs, option);
    }
}
