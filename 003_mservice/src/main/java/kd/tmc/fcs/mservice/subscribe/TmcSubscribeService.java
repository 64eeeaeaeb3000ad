/*
 * Records bill notifications, given as a JSON array, into the fbd_billpool entity, but only when
 * an enabled fbd_subscribe record has a datasource number equal to the first element's entity
 * name. Each element becomes one pool row, and all rows are saved together in a new transaction. A
 * failure while building or saving the rows is logged and rolled back rather than thrown.
 */
package kd.tmc.fcs.mservice.subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

public class TmcSubscribeService {
    private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlServiceImpl.class);
    private static final String KEY_OPERATEKEY = "operatekey";
    private static final String KEY_BILLID = "billid";
    private static final String KEY_ENTITYNAME = "entityname";
    private static final String KEY_BILLNO = "billno";

    /**
     * 订阅接口
     * @param params 参数列表: [{"entityname":"xxx", "billno":"xxx", "operatekey":"xxx", "billid":"xxx"}]
     */
    public void subscribe(String params) {
        logger.info("subscribe paramas:{}", params);
        // An empty parameter string, or a JSON array with no elements, returns without writing
        // anything.
        if (EmptyUtil.isEmpty(params)) return;
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(params, List.class);
        if (EmptyUtil.isEmpty(paramList)) return;
        // Only the first element's entityname is read, and every row uses it as its datasource;
        // for [{"entityname":"A"},{"entityname":"B"}] both rows get datasource A.
        String entityName = (String)paramList.get(0).get(KEY_ENTITYNAME);
        QFilter filter = new QFilter("datasource.number", "=", entityName)
                .and(new QFilter("enable", "=", "1"));
        // When no enabled subscription matches, the method returns without writing anything.
        if (!TmcDataServiceHelper.exists("fbd_subscribe", filter.toArray())) {
            logger.info("no subscribe, entityName:{}", entityName);
            return;
        }

        // requiresNew gives the writes their own transaction, so they commit or roll back apart
        // from any transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<DynamicObject> pools = new ArrayList<>(paramList.size());
                for (Map<String, Object> param : paramList) {
                    DynamicObject pool = TmcDataServiceHelper.newDynamicObject("fbd_billpool");
                    pool.set("datasource", entityName);
                    pool.set("billno", param.get(KEY_BILLNO));
                    // Every row starts in saved status, whatever operate key it carries.
                    pool.set("billstatus", BillStatusEnum.SAVE.getValue());
                    pool.set("billid", param.get(KEY_BILLID));
                    pool.set("operatekey", param.get(KEY_OPERATEKEY));
                    pools.add(pool);
                }
                // All rows are saved in one operation call; a save that reports failure is handled
                // like one that throws.
                OperationResult result = OperationServiceHelper.executeOperate("save", "fbd_billpool", pools.toArray(new DynamicObject[0]), OperateOption.create());
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }
            } catch (Exception ex) {
                // The exception is swallowed here, so the method returns normally even when
                // nothing was stored.
                tx.markRollback();
                logger.error(ex);
            }
        }
    }
}
