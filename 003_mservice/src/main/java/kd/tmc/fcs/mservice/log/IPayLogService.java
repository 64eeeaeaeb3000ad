package kd.tmc.fcs.mservice.log;

import java.util.List;

/**
 * Records pay-link log lines of a log type.
 */
public interface IPayLogService {

    void log(String logType, String logInfo);

    void logBatch(String logType, List<String> logInfoList);
}
