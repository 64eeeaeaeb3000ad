package kd.tmc.fcs.formplugin.task.risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.common.helper.ErrorFieldMapHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * 实时筛查后台任务: screens the bills chosen in the real-time screening window (billIdStr, a JSON
 * array of ids) with the chosen screening model (datatypeid) and keeps their results as error
 * data (fcs_errordata, replacing earlier results of these bills). The error data gets the bill's
 * fields named by the error field map of the bill entity (e.g. company, biztime). When done the
 * task data holds "status" "1", the number of bills screened and of suspect ones.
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
        int suspect = 0;
        if (!results.isEmpty()) {
            String billEntity = riskScreening.getDynamicObject("billentity").getString("number");
            fillMappedFields(billEntity, results);
            QFilter old = new QFilter("datatype", "=", billEntity).and("billid", "in", results.keySet());
            DeleteServiceHelper.delete("fcs_errordata", old.toArray());
            SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
            for (DynamicObject data : results.values()) {
                suspect += RiskResultEnum.SUSPECT_TRADE.getValue().equals(data.getString("result")) ? 1 : 0;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("status", "1");
        data.put("bills", results.size());
        data.put("suspect", suspect);
        feedbackCustomdata(data);
    }

    /**
     * Copies the bill fields of the error field map (srcfield -> destfield) into the error data,
     * for the destination fields the error data has and leaves empty.
     */
    private static void fillMappedFields(String billEntity, Map<Long, DynamicObject> results) {
        DynamicObject fieldMap = ErrorFieldMapHelper.getErrorFieldMapBySrcEntity(billEntity);
        if (fieldMap == null) {
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>(8);
        for (DynamicObject row : fieldMap.getDynamicObjectCollection("entry")) {
            String dest = row.getString("destfield");
            if (EmptyUtil.isNotBlank(row.getString("srcfield")) && EmptyUtil.isNotBlank(dest)
                    && EntityMetadataCache.getDataEntityType("fcs_errordata").getProperty(dest) != null) {
                fields.putIfAbsent(dest, row.getString("srcfield"));
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        StringBuilder select = new StringBuilder("id");
        fields.forEach((dest, src) -> select.append(',').append(src).append(" as ").append(dest));
        QFilter filter = new QFilter("id", "in", results.keySet());
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, select.toString(), filter.toArray())) {
            DynamicObject data = results.get(bill.getLong("id"));
            for (String dest : fields.keySet()) {
                if (EmptyUtil.isEmpty(data.get(dest))) {
                    data.set(dest, bill.get(dest));
                }
            }
        }
    }
}
