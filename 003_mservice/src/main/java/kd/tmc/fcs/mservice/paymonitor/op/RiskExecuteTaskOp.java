package kd.tmc.fcs.mservice.paymonitor.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * Operation executetask of fcs_riskscreening (run by RiskTradeTask): runs each screening model
 * over the bills picked by the variables schedule_cycle and schedule_daterange.
 */
public class RiskExecuteTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        String scheduleCycle = option.getVariableValue("schedule_cycle");
        String scheduleDateRange = option.getVariableValue("schedule_daterange");
        for (DynamicObject riskScreening : e.getDataEntities()) {
            RiskServiceHelper.asyncExecProposal(scheduleCycle, scheduleDateRange, (Long) riskScreening.getPkValue());
        }
    }
}
