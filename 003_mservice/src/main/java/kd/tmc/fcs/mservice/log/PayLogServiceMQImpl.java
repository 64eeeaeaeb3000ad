/*
 * Publishes payment-trace log entries to the tmc fcs.log message queue as a map holding the log
 * type and a list of entries. A single entry is wrapped in a one-element list and sent through the
 * batch path. For the paytracelog type, the ispaylogenable app parameter of the current request's
 * org decides whether anything is published. Other types are always published.
 */
package kd.tmc.fcs.mservice.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.tmc.fcs.common.helper.FcsParameterHelper;

/**
 * MQ实现记录支付链路日志
 */
public class PayLogServiceMQImpl implements IPayLogService {
    private static final Log logger = LogFactory.getLog(PayLogServiceMQImpl.class);

    @Override
    public void log(String logType, String logInfo) {
        List<String> logList = new ArrayList<>(1);
        logList.add(logInfo);
        this.logBatch(logType, logList);
    }

    @Override
    public void logBatch(String logType, List<String> logInfoList) {
        // 对于 paytracelog 做额外处理
        boolean isExecute = true;
        if("paytracelog".equals(logType)) {
            // 获取参数判断是否放行
            isExecute = FcsParameterHelper.getAppBoolParameter(RequestContext.get().getOrgId(), "ispaylogenable");
            logger.info("系统参数是否启用支付链路日志：{}", isExecute);
        }
        // 执行日志记录
        if(isExecute) {
            // A publisher is created on every call and closed in finally. Publish errors are
            // logged and swallowed, so callers never see them.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.log");
            try {
                logger.info("MQ记录支付链路日志");
                Map<String, Object> msgParamMap = new HashMap<>();
                msgParamMap.put("type", logType);
                msgParamMap.put("data", logInfoList);
                pub.publish(msgParamMap);
            } catch (Exception e) {
                logger.error(e);
            } finally {
                pub.close();
            }
        }
    }
}
