/*
 * Scheduled task that starts a risk screening run: it copies the schedule cycle and date range
 * from the job parameters into an OperateOption, looks up an enabled fcs_riskscreening model,
 * optionally limited to listed bill entities, and runs that model's executetask operation with
 * those options. Nothing runs when the parameters are absent or no model is found.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RiskTradeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RiskTradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // A null or empty parameter map ends the task before any query or operation.
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        // Missing keys become null and are still set on the option as null variable values.
        String scheduleCycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
        logger.info("参数 schedule_cycle:" + scheduleCycle);

        String scheduleDateRange = paramMap.get("schedule_daterange") == null ? null : paramMap.get("schedule_daterange").toString();
        logger.info("参数 scheduleDateRange:" + scheduleDateRange);

        Object billEntity = paramMap.get("billEntity");
        logger.info("参数 billEntity:" + billEntity);

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("schedule_cycle", scheduleCycle);
        operateOption.setVariableValue("schedule_daterange", scheduleDateRange);
        QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // billEntity is a comma-separated list of entity numbers; 'a,b' adds the condition
        // billentity.number in ['a','b'].
        if (EmptyUtil.isNoEmpty(billEntity)) {
            String[] number = billEntity.toString().split(",");
            qFilter.and("billentity.number", "in", number);
        }
        DynamicObject riskScreening = TmcDataServiceHelper.loadSingleFromCache("fcs_riskscreening", "id,number", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(riskScreening)) {
            logger.info("风险筛查模型:" + riskScreening.get("number"));
            TmcOperateServiceHelper.execOperate("executetask", "fcs_riskscreening", new Object[]{riskScreening.get("id")}, operateOption);
        }

    }
}
