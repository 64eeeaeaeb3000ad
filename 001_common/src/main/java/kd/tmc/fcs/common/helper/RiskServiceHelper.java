package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.TradeInterChangeConfig;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.common.enums.ScreenItemEnum;
import kd.tmc.fcs.common.enums.TaskExecuteStatusEnum;
import kd.tmc.fcs.common.model.RiskItemResult;
import kd.tmc.fcs.common.model.RiskRpcResp;

/**
 * Runs a screening model (fcs_riskscreening) over bills of its bill entity. Each enabled screening
 * item (sub-entry with subenable) is diagnosed by the risk service of the mservice app, called by
 * name (riskRpcService.invokeRpc) with the item's fcs_riskdiagitem; the findings of a bill become
 * an fcs_errordata object: one entry row per risk type (typename) with a sub-entry row per finding
 * (errordesc of the item, errordescdetail of the finding). A start condition (condition_tag) of the
 * model narrows the bills first.
 */
public class RiskServiceHelper {

    private static final Log logger = LogFactory.getLog(RiskServiceHelper.class);

    private static final String RISK_RPC_SERVICE = "riskRpcService";

    /**
     * The fcs_riskconfig record (number) holding the address of the risk algorithm server.
     */
    private static final String SERVER_PATH_KEY = "RiskServerPath";

    /**
     * Bills per call of a screening item; each call is one screening batch in the logs.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Screens the bills with the model and returns the fcs_errordata objects (not saved) by bill id:
     * one per screened bill, result normal when nothing was found (the callers all pass
     * includeNormal true). Bills outside the model's start condition are absent.
     */
    public static Map<Long, DynamicObject> invokeProposal(List<Long> billIds, DynamicObject riskScreening, boolean includeNormal) {
        return screen(billIds, riskScreening).results;
    }

    /**
     * Keeps the screening results of bills of the entity: fills in the bill fields named by the
     * error field map of the entity, deletes the earlier results of these bills and saves these.
     */
    public static void saveResults(String billEntity, Map<Long, DynamicObject> results) {
        if (results.isEmpty()) {
            return;
        }
        fillMappedFields(billEntity, results);
        QFilter old = new QFilter("datatype", "=", billEntity).and("billid", "in", results.keySet());
        DeleteServiceHelper.delete("fcs_errordata", old.toArray());
        SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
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
            if (StringUtils.isNotBlank(row.getString("srcfield")) && StringUtils.isNotBlank(dest)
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

    /**
     * Runs the model over the bills of its bill entity created in the last scheduleDateRange
     * cycles (scheduleCycle: day, week, month or year, default day; range a whole number, default
     * 1), replaces their fcs_errordata and writes the run logs: fcs_risk_log for the run,
     * fcs_riskbill_log per bill and fcs_riskscreen_log per screening batch.
     */
    public static void asyncExecProposal(String scheduleCycle, String scheduleDateRange, Long proposalId) {
        ThreadPools.executeOnceIncludeRequestContext("tmc-fcs-risk-proposal",
                () -> execProposal(scheduleCycle, scheduleDateRange, proposalId));
    }

    private static void execProposal(String scheduleCycle, String scheduleDateRange, Long proposalId) {
        DynamicObject riskScreening = BusinessDataServiceHelper.loadSingle(proposalId, "fcs_riskscreening");
        if (riskScreening == null) {
            logger.info("risk screening model not found: " + proposalId);
            return;
        }
        String billEntity = riskScreening.getDynamicObject("billentity").getString("number");
        Date end = new Date();
        QFilter filter = new QFilter("createtime", ">=", cycleStart(scheduleCycle, scheduleDateRange, end));
        filter.and("createtime", "<=", end);
        List<Long> billIds = QueryServiceHelper.query(billEntity, "id", filter.toArray(), "id").stream()
                .map(row -> row.getLong("id"))
                .collect(Collectors.toList());
        ScreenRun run = screen(billIds, riskScreening);
        saveResults(billEntity, run.results);

        // 执行日志
        DynamicObject riskLog = BusinessDataServiceHelper.newDynamicObject("fcs_risk_log");
        riskLog.set("riskscreen", proposalId);
        boolean allSuccess = run.batches.stream().allMatch(batch -> batch.success);
        riskLog.set("execstatus", allSuccess ? TaskExecuteStatusEnum.SUCCESS.getValue() : TaskExecuteStatusEnum.FAIL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{riskLog});

        Map<Long, DynamicObject> billLogs = new LinkedHashMap<>(16);
        for (DynamicObject data : run.results.values()) {
            Long billId = data.getLong("billid");
            DynamicObject billLog = BusinessDataServiceHelper.newDynamicObject("fcs_riskbill_log");
            billLog.set("risklogid", riskLog.getPkValue());
            billLog.set("billno", data.getString("billno"));
            int exec = 0;
            int success = 0;
            for (ScreenBatch batch : run.batches) {
                if (batch.billIds.contains(billId)) {
                    exec++;
                    success += batch.success ? 1 : 0;
                }
            }
            billLog.set("execnum", exec);
            billLog.set("successnum", success);
            billLog.set("failnum", exec - success);
            billLogs.put(billId, billLog);
        }
        if (billLogs.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(billLogs.values().toArray(new DynamicObject[0]));

        Map<Long, List<String>> batchIdsOfBill = new LinkedHashMap<>(16);
        int seq = 0;
        for (ScreenBatch batch : run.batches) {
            List<Long> billLogIds = batch.billIds.stream()
                    .filter(billLogs::containsKey)
                    .map(id -> (Long) billLogs.get(id).getPkValue())
                    .collect(Collectors.toList());
            DynamicObject screenLog = BusinessDataServiceHelper.newDynamicObject("fcs_riskscreen_log");
            screenLog.set("screenbatchid", riskLog.getPkValue() + "-" + (++seq));
            screenLog.set("billtext_tag", RiskLogHelper.zipBillList(billLogIds));
            SaveServiceHelper.save(new DynamicObject[]{screenLog});
            for (Long billId : batch.billIds) {
                batchIdsOfBill.computeIfAbsent(billId, k -> new ArrayList<>(4)).add(String.valueOf(screenLog.getPkValue()));
            }
        }
        billLogs.forEach((billId, billLog) -> billLog.set("batchid",
                String.join(",", batchIdsOfBill.getOrDefault(billId, new ArrayList<>(0)))));
        SaveServiceHelper.save(billLogs.values().toArray(new DynamicObject[0]));
    }

    /**
     * The start of the period: end minus range cycles.
     */
    private static Date cycleStart(String scheduleCycle, String scheduleDateRange, Date end) {
        int range = StringUtils.isBlank(scheduleDateRange) ? 1 : Integer.parseInt(scheduleDateRange.trim());
        int unit;
        String cycle = scheduleCycle == null ? "" : scheduleCycle.trim().toLowerCase();
        switch (cycle) {
            case "week":
                unit = Calendar.WEEK_OF_YEAR;
                break;
            case "month":
                unit = Calendar.MONTH;
                break;
            case "year":
                unit = Calendar.YEAR;
                break;
            default:
                unit = Calendar.DAY_OF_MONTH;
                break;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        calendar.add(unit, -range);
        return calendar.getTime();
    }

    /** The address of the risk algorithm server, from the risk config record RiskServerPath. */
    public static String getRiskServerPath() {
        return RiskChangeServiceHelper.loadRiskParamValue(SERVER_PATH_KEY);
    }

    /**
     * The bank account numbers (bd_accountbanks.bankaccountnumber, non-blank) matching the filters:
     * the accounts of the group itself.
     */
    public static Set<String> getAccountNumberByFilter(QFilter[] filters) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbanks", "bankaccountnumber", filters)) {
            String number = row.getString("bankaccountnumber");
            if (StringUtils.isNotBlank(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * Opens the progress window of a real-time screening (fcs_real_progresstask) as a modal with
     * the screening settings (datatype, startdate, enddate, billIdStr, datatypeid, startTime,
     * orgInfo), how it is shown (showWay "auto" right after the start, "click" from the background
     * task) and the task id as custom parameters. The caller has set the close callback on sp.
     */
    public static void showRealProgressTask(IFormView view, FormShowParameter sp, Map<String, Object> data,
            String showWay, String taskId) {
        sp.setFormId("fcs_real_progresstask");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        sp.getCustomParams().putAll(data);
        sp.setCustomParam("showWay", showWay);
        sp.setCustomParam("taskId", taskId);
        view.showForm(sp);
    }

    private static ScreenRun screen(List<Long> billIds, DynamicObject riskScreening) {
        ScreenRun run = new ScreenRun();
        String billEntity = riskScreening.getDynamicObject("billentity").getString("number");
        Set<Long> ids = new LinkedHashSet<>(billIds);
        String startCondition = riskScreening.getString("condition_tag");
        if (StringUtils.isNotBlank(startCondition) && !ids.isEmpty()) {
            ConditionFactory factory = new ConditionFactory();
            factory.init(SerializationUtils.fromJsonString(startCondition, CRCondition.class), billEntity);
            Set<Long> matchIds = factory.runCondition(ids);
            ids.removeIf(id -> !matchIds.contains(id));
        }
        if (ids.isEmpty()) {
            return run;
        }
        Date now = new Date();
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, "id,billno", new QFilter("id", "in", ids).toArray(), "id")) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fcs_errordata");
            data.set("billid", bill.getLong("id"));
            data.set("billno", bill.getString("billno"));
            data.set("datatype", billEntity);
            data.set("result", RiskResultEnum.NORMAL_TRADE.getValue());
            data.set("modifytime", now);
            run.results.put(bill.getLong("id"), data);
        }
        List<List<Long>> parts = partition(new ArrayList<>(run.results.keySet()));
        for (DynamicObject entry : riskScreening.getDynamicObjectCollection("entry")) {
            String typeName = entry.getString("typename");
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentry")) {
                if (!sub.getBoolean("subenable")) {
                    continue;
                }
                long setting = sub.getLong("screensetting");
                DynamicObject itemConfig = setting == 0L ? null
                        : BusinessDataServiceHelper.loadSingle(setting, "fcs_riskdiagitem");
                String errorDesc = StringUtils.isNotBlank(sub.getString("errordesc")) ? sub.getString("errordesc")
                        : ScreenItemEnum.getName(sub.getString("screenitem"));
                for (List<Long> part : parts) {
                    ScreenBatch batch = new ScreenBatch(part);
                    run.batches.add(batch);
                    if (itemConfig == null) {
                        logger.error("screening item without a diagnosis item: " + sub.getString("screenitem"));
                        continue;
                    }
                    RiskRpcResp resp = (RiskRpcResp) DispatchServiceHelper.invokeBizService("tmc", "fcs",
                            RISK_RPC_SERVICE, "invokeRpc", billList(part, billEntity, itemConfig), itemConfig);
                    batch.success = "success".equals(resp.getCode());
                    if (!batch.success) {
                        logger.error("screening item " + itemConfig.getString("screenitem") + " failed: " + resp.getMessage());
                        continue;
                    }
                    for (RiskItemResult result : resp.getResultList()) {
                        DynamicObject data = run.results.get(result.getBillId());
                        if (data != null) {
                            addFinding(data, typeName, errorDesc, result);
                        }
                    }
                }
            }
        }
        return run;
    }

    /**
     * The bills as the item's algorithm reads them: ids, or for the round-trip check rows of the
     * bill with id, billno and the fields of its config.
     */
    private static List<?> billList(List<Long> ids, String billEntity, DynamicObject itemConfig) {
        if (!ScreenItemEnum.TRADE_INTERCHANGE.getValue().equals(itemConfig.getString("screenitem"))) {
            return ids;
        }
        Set<String> fields = new LinkedHashSet<>(8);
        fields.add("id");
        fields.add("billno");
        for (TradeInterChangeConfig config : TradeInterChangeConfig.loadFromDynamicObject(itemConfig)) {
            fields.addAll(config.getForwardField());
        }
        return new ArrayList<>(QueryServiceHelper.query(billEntity, String.join(",", fields),
                new QFilter("id", "in", ids).toArray()));
    }

    private static void addFinding(DynamicObject data, String typeName, String errorDesc, RiskItemResult result) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
        DynamicObject entry = null;
        for (DynamicObject row : entries) {
            if (StringUtils.equals(typeName, row.getString("typename"))) {
                entry = row;
            }
        }
        if (entry == null) {
            entry = entries.addNew();
            entry.set("typename", typeName);
        }
        DynamicObject sub = entry.getDynamicObjectCollection("subentry").addNew();
        sub.set("errordesc", errorDesc);
        sub.set("errordescdetail", result.getErrorDescDetail());
        if (StringUtils.isBlank(data.getString("billno")) && StringUtils.isNotBlank(result.getBillNo())) {
            data.set("billno", result.getBillNo());
        }
        data.set("result", RiskResultEnum.SUSPECT_TRADE.getValue());
    }

    private static List<List<Long>> partition(List<Long> ids) {
        List<List<Long>> parts = new ArrayList<>(4);
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            parts.add(ids.subList(from, Math.min(ids.size(), from + BATCH_SIZE)));
        }
        return parts;
    }

    /**
     * The results of one run by bill id and the batches it ran.
     */
    private static class ScreenRun {
        private final Map<Long, DynamicObject> results = new LinkedHashMap<>(16);
        private final List<ScreenBatch> batches = new ArrayList<>(8);
    }

    /**
     * One screening item called for one batch of bills.
     */
    private static class ScreenBatch {
        private final List<Long> billIds;
        private boolean success;

        ScreenBatch(List<Long> billIds) {
            this.billIds = billIds;
        }
    }
}
