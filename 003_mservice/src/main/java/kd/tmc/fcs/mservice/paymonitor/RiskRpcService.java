/*
 * Dispatches a screening item to its diagnosis routine by looking up the item code in a map filled
 * in the constructor, then wraps the outcome in a RiskRpcResp. Several codes share one routine, so
 * such items differ only in the itemConfig passed along. Any exception from a routine is caught
 * and returned as an error response instead of propagating.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fcs.common.enums.ScreenItemEnum;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.RiskItemResult;
import kd.tmc.fcs.common.model.RiskRpcResp;
import kd.tmc.fcs.mservice.similarity.BusinessDiagnosisService;

/**
 * 各算法入口实现逻辑
 */
public class RiskRpcService {
    private final static Log logger = LogFactory.getLog(RiskRpcService.class);

    // <算法编码,映射方法>
    private final Map<String, BiFunction<List, DynamicObject, List<RiskItemResult>>> ITEM_PROXY_MAP = new HashMap<>(16);

    /**
     * Each service object is created once here and shared by the entries that point to it. The raw
     * List in the BiFunction lets invokeRpc pass its List<?> through unchecked, while the
     * relationship routines treat its elements as Long ids.
     */
    public RiskRpcService() {
        //地址自有大概率交易
        BusinessDiagnosisService diagnosisService = new BusinessDiagnosisService();
        ITEM_PROXY_MAP.put(ScreenItemEnum.TRADE_ONESELF.getValue(), diagnosisService::diagnosis);

        //集团大概率业务
        ITEM_PROXY_MAP.put(ScreenItemEnum.GROUP_BUSINESS.getValue(), diagnosisService::diagnosis);

        //大额异动
        GaussianService gaussianService = new GaussianService();
        ITEM_PROXY_MAP.put(ScreenItemEnum.TRADE_AMOUNT.getValue(), gaussianService::diagnosis);

        //高频异动
        ProPhetService proPhetService = new ProPhetService();
        ITEM_PROXY_MAP.put(ScreenItemEnum.TRADE_FREQUENCY.getValue(), proPhetService::diagnosisDate);

        //时段异动
        ITEM_PROXY_MAP.put(ScreenItemEnum.TRADE_TIME.getValue(), proPhetService::diagnosisTimeZone);

        RelationShipService relationShipService = new RelationShipService();
        //收付自有关系异常
        ITEM_PROXY_MAP.put(ScreenItemEnum.RECPAY_RELATION.getValue(), relationShipService::diagnosisSelf);

        //单位往来关系异常
        ITEM_PROXY_MAP.put(ScreenItemEnum.UNIT_RELATION.getValue(), relationShipService::diagnosisRelation);

        //业务往来关系异常
        ITEM_PROXY_MAP.put(ScreenItemEnum.BUSINESS_RELATION.getValue(), relationShipService::diagnosisRelation);

        //套汇诊断
        TradeInterChangeService tradeInterChangeService = new TradeInterChangeService();
        ITEM_PROXY_MAP.put(ScreenItemEnum.TRADE_INTERCHANGE.getValue(), tradeInterChangeService::diagnosisChange);

    }

    /**
     * The routine is chosen by the configuration's screenitem code; a code with no entry fails
     * inside the try, so it also ends as an error response with an empty result list.
     */
    public RiskRpcResp invokeRpc(List<?> billList, DynamicObject itemConfig) {
        RiskRpcResp riskRpcResp = new RiskRpcResp();
        try {
            String item = itemConfig.getString("screenitem");

            List<RiskItemResult> itemResults = ITEM_PROXY_MAP.get(item).apply(billList, itemConfig);
            riskRpcResp.setCode("success");
            riskRpcResp.setResultList(itemResults);

        } catch (Exception e) {
            logger.error("invoke rpc error:", e);
            String message = ExceptionUtils.getExceptionStackTraceMessage(e);
            // Caps the stored stack trace: anything over 2000 characters keeps its first 1995 plus
            // '...', 1998 in total.
            if (message.length() > 2000) {
                message = message.substring(0, 1995) + "...";
            }
            riskRpcResp.setCode("error");
            riskRpcResp.setMessage(message);
            riskRpcResp.setResultList(Collections.emptyList());
        }
        return riskRpcResp;
    }

    /**
     * Forwards the schedule parameters unchanged to RiskServiceHelper.asyncExecProposal.
     */
    public void asyncExecTask(String scheduleCycle, String scheduleDateRange, Long proposalId) {
        RiskServiceHelper.asyncExecProposal(scheduleCycle, scheduleDateRange, proposalId);
    }

}
