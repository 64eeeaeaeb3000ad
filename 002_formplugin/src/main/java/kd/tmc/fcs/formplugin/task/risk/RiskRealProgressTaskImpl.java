package kd.tmc.fcs.formplugin.task.risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * 实时筛查后台任务: screens the bills chosen in the real-time screening window (billIdStr, a JSON
 * array of ids) with the chosen screening model (datatypeid) and keeps their results as error
 * data (RiskServiceHelper.saveResults: the bill's mapped fields, replacing earlier results of these
 * bills). When done the task data holds "status" "1".
 */
public class RiskRealProgressTaskImpl extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        List<Long> billIds = new ArrayList<>(16);
        String billIdStr = (String) params.get("billIdStr");
        if (EmptyUtil.isNotBlank(billIdStr)) {
            for (Object id : SerializationUtils.fromJsonStringToList(billIdStr, Object.class)) {
                billIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        DynamicObject riskScreening = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(String.valueOf(params.get("datatypeid"))), "fcs_riskscreening");
        Map<Long, DynamicObject> results = billIds.isEmpty() ? Collections.emptyMap()
                : RiskServiceHelper.invokeProposal(billIds, riskScreening, true);
        if (!results.isEmpty()) {
            RiskServiceHelper.saveResults(riskScreening.getDynamicObject("billentity").getString("number"), results);
        }
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("status", "1");
        feedbackCustomdata(data);
    }
}
