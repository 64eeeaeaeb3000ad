// Stand-in for the host platform: the base of an operation plug-in, which an entity's metadata registers for a custom operation key.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runs the operation on the objects, inside the operation's transaction. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
