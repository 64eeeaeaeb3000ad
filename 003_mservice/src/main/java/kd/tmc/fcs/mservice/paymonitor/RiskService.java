/*
 * Wraps RiskServiceHelper.invokeProposal, always passing true as its third argument, and returns
 * its Long-keyed map.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

public class RiskService {


    public Map<Long, DynamicObject> getRiskResult(List<Long> billIdList, DynamicObject proposal) {

        return RiskServiceHelper.invokeProposal(billIdList, proposal, true);
    }
}
