package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.property.PayAccesslProp;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Payment link records (fcs_payaccess_record) and the switches of the repeat control.
 */
public class PayAccessHelper {

    private static final String ENTITY_PAYACCESS_RECORD = "fcs_payaccess_record";

    private static final String RECORD_FIELDS = "id,srcentity,newway,srcbillid,srcbillpkid,destbillid,destbillpkid,destidprop,destentryprop";

    /**
     * Whether the repeat control reports its result asynchronously: application parameter
     * "payaccessasyncvalid" of the current org.
     */
    public static boolean isAsyncValid() {
        return FcsParameterHelper.getAppBoolParameter(RequestContext.get().getOrgId(), "payaccessasyncvalid");
    }

    public static boolean isInBlackList(String entityNumber) {
        return PayAccesslProp.BLACK_LIST.contains(entityNumber);
    }

    /**
     * Left: the link records of each target bill, keyed by the bill's id (destbillpkid); bills
     * without records are absent. Right: the lock ids, one per source bill (srcbillid) of those
     * records, so that targets of the same source are checked one at a time.
     */
    public static Pair<Map<Long, List<DynamicObject>>, List<String>> getPayAccessRecordByDestBills(DynamicObject[] destBills) {
        Map<Long, List<DynamicObject>> recordMap = new HashMap<>(16);
        Set<String> lockIds = new LinkedHashSet<>(16);
        List<Object> billIds = Arrays.stream(destBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (!billIds.isEmpty()) {
            QFilter filter = new QFilter("destbillpkid", "in", billIds);
            for (DynamicObject record : QueryServiceHelper.query(ENTITY_PAYACCESS_RECORD, RECORD_FIELDS, filter.toArray(), "id")) {
                recordMap.computeIfAbsent(record.getLong("destbillpkid"), k -> new ArrayList<>(4)).add(record);
                lockIds.add(String.valueOf(record.getLong("srcbillid")));
            }
        }
        return Pair.of(recordMap, new ArrayList<>(lockIds));
    }
}
