/*
 * Converts raw maps into TaskExecLog beans and writes them through PayLogger: detail entries as
 * one batch and the summary entry on its own. Map keys are capitalized field names and values are
 * cast directly. Each value that is present must already have the matching Java type, and a
 * missing key passes null to its setter.
 */
package kd.tmc.fcs.mservice.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.TaskExecLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.TaskExecuteStatusEnum;

/**
 * 任务执行日志服务
 */
public class TaskFlowLogService {

	/**
	 * Builds one detail log per map, in list order. An empty input list still makes one batch call
	 * with no entries.
	 */
	public void createAndSaveDetailLogs(List<Map<String, Object>> taskLogData) {
		List<TaskExecLog> logList = new ArrayList<>(10);
		for (Map<String, Object> data : taskLogData) {
			TaskExecLog taskLog = new TaskExecLog();
			taskLog.setLogType((String) data.get("LogType"));
			// A Time value stored as Integer instead of Long throws ClassCastException here, and
			// the same holds for every Long field.
			taskLog.setTime((Long) data.get("Time"));
			taskLog.setTaskNumber((String) data.get("TaskNumber"));
			taskLog.setCostTime((Long) data.get("CostTime"));
			taskLog.setTraceId((String) data.get("TraceId"));
			taskLog.setOperatekey((String) data.get("Operatekey"));
			taskLog.setOperateName((String) data.get("OperateName"));
			taskLog.setMainEntity((String) data.get("MainEntity"));
			taskLog.setSumLogId((Long) data.get("SumLogId"));
			taskLog.setSumLog((Boolean) data.get("SumLog"));
			taskLog.setBizBillId((Long) data.get("BizBillId"));
			taskLog.setBizBillno((String) data.get("BizBillno"));
			taskLog.setResult((String) data.get("Result"));
			taskLog.setException((String) data.get("Exception"));
			taskLog.setExceptionReceiver((Long) data.get("ExceptionReceiver"));
			logList.add(taskLog);
		}
		this.saveDetailLog(logList);
	}

	/**
	 * Copies only the summary fields. resultMap is used only to decide the final status in
	 * saveSumLog.
	 */
	public void createAndSaveSumLogs(Map<String, Object> data, Map<String, Object> resultMap) {
		TaskExecLog taskLog = new TaskExecLog();
		taskLog.setLogType((String) data.get("LogType"));
		taskLog.setTime((Long) data.get("Time"));
		taskLog.setTaskName((String) data.get("TaskName"));
		taskLog.setTaskNumber((String) data.get("TaskNumber"));
		taskLog.setExecutor((Long) data.get("Executor"));
		taskLog.setSumLogId((Long) data.get("SumLogId"));
		taskLog.setSumLog((Boolean) data.get("SumLog"));
		taskLog.setExestatus((String) data.get("Exestatus"));
		taskLog.setException((String) data.get("Exception"));
		this.saveSumLog(taskLog, resultMap);
	}

	private void saveDetailLog(List<TaskExecLog> logList) {
		PayLogger logger = PayLogger.create(TaskFlowLogService.class);
		logger.logBatch(logList);
	}

	/**
	 * Stamps the end time and replaces the incoming status. It is FAIL when exception text is
	 * present, when the status was already FAIL, or when resultMap has a taskresult key with any
	 * value; otherwise it is SUCCESS.
	 */
	private void saveSumLog(TaskExecLog taskLog, Map<String, Object> resultMap) {
		taskLog.setEndTime(System.currentTimeMillis());
		if(!EmptyUtil.isEmpty(taskLog.getException())
				|| TaskExecuteStatusEnum.FAIL.getValue().equals(taskLog.getExestatus())
				|| resultMap.containsKey("taskresult")) {
			taskLog.setExestatus(TaskExecuteStatusEnum.FAIL.getValue());
		} else {
			taskLog.setExestatus(TaskExecuteStatusEnum.SUCCESS.getValue());
		}
		PayLogger logger = PayLogger.create(TaskFlowLogService.class);
		logger.log(taskLog);
	}

}
