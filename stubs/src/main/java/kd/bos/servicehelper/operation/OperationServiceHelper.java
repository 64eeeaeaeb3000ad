// Stand-in for the host platform: runs operations: save, delete, enable and disable on the store (by key or by the type the metadata gives the key); any other key through the operation plug-in of the entity's metadata.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Orm;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Each call runs in its own new transaction, which is rolled back when the operation throws.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                run(opKey, type, objs, option == null ? OperateOption.create() : option);
            } catch (RuntimeException | ReflectiveOperationException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage() == null && e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
        }
        return result;
    }

    private static void run(String opKey, MainEntityType type, DynamicObject[] objs, OperateOption option)
            throws ReflectiveOperationException {
        String plugin = type.getOpPlugins().get(opKey);
        if (plugin != null) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(plugin)
                    .getDeclaredConstructor().newInstance();
            p.setOption(option);
            // Only beginOperationTransaction is called here; the platform also runs the plug-in's
            // validators and its other operation events.
            p.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
            return;
        }
        switch (type.getOperationType(opKey)) {
            case "save":
                Orm.save(objs);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject obj : objs) {
                    pks.add(obj.getPkValue());
                }
                Orm.delete(type, pks);
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : objs) {
                    obj.set("enable", "enable".equals(type.getOperationType(opKey)) ? "1" : "0");
                }
                Orm.save(objs);
                break;
            default:
                break;
        }
    }
}
