/*
 * Flags business bills whose date, hour, or hour of day is unusual compared with the history of
 * rows in a configured object entity. The three public entry points each call diagnosis with a
 * type string. For each filter entry, diagnosis narrows the bill ids with an optional condition,
 * loads the bills, and can drop bills whose reject account number RiskServiceHelper finds. It then
 * builds a per-bill QFilter over the object entity. For "date" and "time" it posts daily or hourly
 * counts to the risk server and reports a bill whose own bucket comes back; for "timezone" it
 * reports a bill whose hour-of-day share falls below a limit.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.http.HttpHelper;
import kd.tmc.fcs.common.dao.ProPhetConfig;
import kd.tmc.fcs.common.dao.ProPhetInfo;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.RiskItemResult;

/**
 * 基于prophet算法的异常日期、异常时间及异常时间段检测
 */
public class ProPhetService {

    /**
     * Used for step timing marks, the limit fallback and request failures.
     */
    private static final Log logger = LogFactory.getLog(ProPhetService.class);

    /**
     * 已知日期是否合法检测
     * @param billIdList 业务数据id列表
     * @param itemConfig 规则项目配置项
     * @return 风险信息列表
     */
    public List<RiskItemResult> diagnosisDate(List<Long> billIdList, DynamicObject itemConfig) {
       // Runs the shared pipeline with daily buckets, which are sent to the /getwarndate endpoint.
       return  diagnosis(billIdList, itemConfig, "date");
    }
    /**
     * 按日期分组统计对象数据条目数，生成检测请求数据
     * @param dateField 日期字段
     * @param objBillNumber 过滤对象单据标识
     * @param select 查询字段
     * @param qFilter 过滤条件
     * @return 请求数据
     */
    private List<Map<String, Object>> buildRequest_Date(
            String dateField, String objBillNumber, String select, QFilter qFilter) {

        // The time part is the literal text 00:00:000, so every row of one day produces the same
        // key and the groupBy counts rows per day.
        String dateFormatStr = "to_char("+ dateField +", 'yyyy-MM-dd 00:00:000')";
        List<Map<String, Object>> list = new ArrayList<>(10);
        // Reads the object rows that match qFilter, ordered by dateField. Try-with-resources
        // closes both the grouped DataSet and its source.
        try (DataSet usedDs = QueryServiceHelper.queryDataSet("queryProPhetUsedData", objBillNumber,
                select, new QFilter[]{qFilter}, dateField);
             //挑选出所有日期分组及对应的条目数
             DataSet objectDs = usedDs.addField(dateFormatStr, "formatdateS")
                     .groupBy(new String[]{"formatdateS"}).count().finish()) {
            while (objectDs.hasNext()) {
                Row temp = objectDs.next();
                Map<String, Object> tempP = new HashMap<>();
                // Each map is one series point. "ds" is the bucket key with its space turned into
                // "T", the same form dealRiskItemResult_Date builds for the bill. "y" is the row
                // count for that bucket.
                tempP.put("ds", temp.getString("formatdateS").replace(" ", "T"));
                tempP.put("y", temp.getInteger("count"));

                list.add(tempP);
            }
        }

        // Empty when no object rows match. Any list of fewer than three points makes diagnosis
        // skip the server call.
        return list;
    }

    /**
     * 将异常检测出来的数据统一生成风险项目问题描述
     * @param billNumber 业务单据标识
     * @param info 业务数据
     * @param pyResult 检测结果
     * @param result 结果
     */
    private void dealRiskItemResult_Date(
            String billNumber, ProPhetInfo info, List<Map<String, Object>> pyResult, List<RiskItemResult> result) {
        // An empty pyResult gives no risk item. This covers both no anomaly and a failed request,
        // because getPyResponse returns an empty list when any exception occurs.
        if (!pyResult.isEmpty()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:000");
            // The bill's own date goes through the same day pattern and "T" replacement, so it can
            // equal a returned "ds" key exactly.
            String checkDateS = dateFormat.format(info.getSrcDate()).replace(" ","T");
            for (Map<String, Object> temp : pyResult) {
                // Only a returned point whose "ds" equals the bill's bucket counts. The break
                // limits each bill to one result per filter entry.
                if (temp.get("ds").equals(checkDateS)) {
                    RiskItemResult riskItemResult = new RiskItemResult();
                    riskItemResult.setDataType(billNumber);
                    riskItemResult.setBillId(info.getId());
                    riskItemResult.setBillNo(info.getBillNo());
                    riskItemResult.setErrorDescDetail(
                            ResManager.loadKDString("通过大数据分析，" +
                                    "该组织本单业务交易属于一定时间范围内容的高频交易，存在业务风险。", "ProPhetService_0",
                                    "tmc-fcs-mservice", new Object[0]));
                    result.add(riskItemResult);
                    break;
                }
            }
        }
    }

    /**
     * 时间是否合法检测
     * @param billIdList 业务数据id列表
     * @param itemConfig 规则项目配置项
     * @return 风险信息列表
     */
    public List<RiskItemResult> diagnosisTime(List<Long> billIdList, DynamicObject itemConfig) {
        // Runs the shared pipeline with hourly buckets, which are sent to the /getwarntime
        // endpoint.
        return  diagnosis(billIdList, itemConfig, "time");
    }

    /**
     * prophet算法检测以及时间段占比检测
     * @param billIdList 业务数据id
     * @param itemConfig 风险配置
     * @param type 检测类型
     * @return 检测结果
     */
    private List<RiskItemResult> diagnosis(
            List<Long> billIdList, DynamicObject itemConfig,
            String type) {
        // 返回结果集
        List<RiskItemResult> result = new ArrayList<>(10);
        // The bill entity's number has three uses: it scopes condition evaluation, names the
        // entity the source bills are queried from, and becomes the result data type.
        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
        //过滤条件行
        DynamicObjectCollection filterEntry = itemConfig.getDynamicObjectCollection("filterentry");
        ConditionFactory factory = new ConditionFactory();
        // Only the timezone check reads this threshold. A bill whose hour holds a share below it
        // is reported.
        Double limit = 0.05D;
        if (EmptyUtil.isNoEmpty(itemConfig.getBigDecimal("limitvalue"))) {
            //若转换异常则使用默认值
            try {
                // A configured limitvalue replaces the default. If conversion throws, the default
                // stays and only a log line is written.
                limit = itemConfig.getBigDecimal("limitvalue").doubleValue();
            } catch (Exception ex) {
                logger.info("ProPhetService-paramError-limitvalue");
            }
        }
        // Filter entries run independently of each other, so one bill can collect results from
        // several entries. All results go into the same list.
        for (DynamicObject one : filterEntry) {
            // A fresh copy of the incoming ids for each entry keeps one entry's condition from
            // narrowing the next entry.
            Set<Long> matchIds = new HashSet<>(billIdList);
            logger.info( "ProPhetService-step-start:"
                    + System.currentTimeMillis());
            // 过滤条件
            String filterCondition = one.getString("flcondition_tag");
            // 如果过滤条件有值，则对billIdList进行过滤
            if (EmptyUtil.isNoEmpty(filterCondition)) {
                // The condition is stored as JSON. The shared factory is re-initialized for each
                // entry before it runs.
                CRCondition conditionObj = SerializationUtils.fromJsonString(
                        filterCondition, CRCondition.class);
                factory.init(conditionObj, billNumber);
                matchIds = factory.runCondition(matchIds);
                // When no bill passes the condition, nothing else is done for this entry.
                if (EmptyUtil.isEmpty(matchIds)) {
                    continue;
                }
            }

            logger.info("ProPhetService-step-filter:" + System.currentTimeMillis());

            //获取算法参数页签
            DynamicObjectCollection paramList
                    = one.getDynamicObjectCollection("paramentry");
            // Built from the paramentry rows. It supplies every field name used below: the source
            // select and date, the org and account fields, the reject account, the filter fields
            // and the object date column.
            ProPhetConfig paramConfig = ProPhetConfig.buildParam(paramList);

            //事前获取select裁剪
            String sel_src = paramConfig.getSelectSrc();

            //过滤对象条件
            String scope =
                    one.getString("flobjscope_tag");
            // The object-scope condition is turned into a QFilter against the object entity's
            // metadata. That filter is the base for every bill's history query.
            CRCondition filterCondition_object
                    = SerializationUtils.fromJsonString(scope, CRCondition.class);

            //过滤条件为实体属性的，使用查询条件转换器 生成QFilter
            String objBillNumber = one.getDynamicObject("flobject").getString("number");
            FilterBuilder fb = new FilterBuilder( EntityMetadataCache.getDataEntityType(objBillNumber),
                    filterCondition_object.getFilterCondition(), true);
            // buildFilter has to run before getQFilter can return the built filter.
            fb.buildFilter(true);

            //过滤条件
            QFilter filte_object = fb.getQFilter();

            //查询过滤后的业务数据
            DataSet srcDs = QueryServiceHelper.queryDataSet("queryProPhetSrcData",
                    billNumber, sel_src, new QFilter[]{new QFilter("id", "in", matchIds)},
                    "");

            // rej groups bills by reject account text so each account number is looked up only
            // once. real collects the bills that are actually checked.
            Map<String, List<ProPhetInfo>> rej = new HashMap<>(16);
            List<ProPhetInfo> real = new ArrayList<>(10);

            //检测是否需要结算账户账号过滤
            boolean needRej = EmptyUtil.isNoEmpty(paramConfig.getRejectAcctBank());
            try {
                while (srcDs.hasNext()) {
                    Row srcBill = srcDs.next();
                    ProPhetInfo info = new ProPhetInfo();
                    info.setId(srcBill.getLong("id"));
                    info.setBillNo(srcBill.getString("billno"));
                    // This date is later formatted and compared against the buckets of whichever
                    // check runs.
                    info.setSrcDate(srcBill.getDate(paramConfig.getSrcDate()));
                    // The org and account ids are read from the ".id" subfield only when those
                    // fields are configured. Otherwise they stay unset.
                    if (EmptyUtil.isNoEmpty(paramConfig.getSrcOrg()))
                        info.setSrcOrgId(srcBill.getLong(paramConfig.getSrcOrg() + ".id"));
                    if (EmptyUtil.isNoEmpty(paramConfig.getSrcAcctBank()))
                        info.setSrcAcctBankId(srcBill.getLong(paramConfig.getSrcAcctBank() + ".id"));

                    //无需账号过滤则将源单数据丢入检测列表，否则按账号分组待筛选
                    if (!needRej) {
                        // Without a reject account field, every loaded bill is checked.
                        real.add(info);
                        continue;
                    }
                    //按账户账号分组
                    String acctbankReject = srcBill.getString(paramConfig.getRejectAcctBank());
                    // The first bill with a given account number creates that number's group.
                    // Later bills with the same number are appended to it.
                    List<ProPhetInfo> rejList = rej.get(acctbankReject);
                    if (EmptyUtil.isEmpty(rejList)) {
                        rejList = new ArrayList<>(10);
                        rej.put(acctbankReject, rejList);
                    }

                    rejList.add(info);

                }
            } finally {
                // The finally block closes srcDs even if reading a row throws.
                srcDs.close();
            }

            logger.info("ProPhetService-step-querySrc:" + System.currentTimeMillis());

            //账号在系统中不存在的数据才加入检测列表
            if (needRej) {
                // A single query covers all grouped account numbers. existABs holds the numbers
                // that were found.
                QFilter accountRejectFilter = new QFilter("bankaccountnumber", "in", rej.keySet());
                Set<String> existABs = RiskServiceHelper
                        .getAccountNumberByFilter(accountRejectFilter.toArray());

                for (Map.Entry<String, List<ProPhetInfo>> o : rej.entrySet()) {
                    // Only groups whose account number was not found move into real. Bills whose
                    // account exists are not checked at all.
                    if (!existABs.contains(o.getKey())) {
                        real.addAll(o.getValue());
                    }
                }
            }

            logger.info("ProPhetService-step-exist:" + System.currentTimeMillis());

            for (ProPhetInfo info : real) {

                //生成过滤条件的QFilter，存在组织/账户的筛选
                QFilter copy = filte_object.copy();
                // Each bill gets its own copy of the base filter, so one bill's org and account
                // conditions never build up on the shared filter.
                if (EmptyUtil.isNoEmpty(paramConfig.getFilterOrg())) {
                    // Limits the history to rows whose configured org field equals the bill's org
                    // id.
                    copy.and(new QFilter(paramConfig.getFilterOrg(),
                            "=", info.getSrcOrgId()));
                }
                if (EmptyUtil.isNoEmpty(paramConfig.getFilterAcctBank())) {

                    // Limits the history further to rows with the bill's account id.
                    copy.and(new QFilter(paramConfig.getFilterAcctBank(),
                            "=", info.getSrcAcctBankId()));
                }


                // 异常时间检测
                if ("time".equals(type)) {
                    // The object date column is both the selected field and the grouping source,
                    // so the hourly series reflects only this bill's filtered history.
                    List<Map<String, Object>> list =
                            buildRequest_Time(paramConfig.getColDate(), objBillNumber, paramConfig.getColDate(), copy);
                    //如果数据不足3个 则不进行检测分析
                    if (list.size() > 2) {
                        //将数据内容进行风险检测
                        List<Map<String, Object>> pyResult = getPyResponse(list, "/getwarntime");
                        //处理风险结果
                        dealRiskItemResult_Time(billNumber, info, pyResult, result);
                    }
                }


                //异常日期
                if ("date".equals(type)) {
                    // Same flow as the time check but with daily buckets. At least three days of
                    // history are needed before the server is called.
                    List<Map<String, Object>> list =
                            buildRequest_Date(paramConfig.getColDate(), objBillNumber, paramConfig.getColDate(), copy);
                    //如果数据不足3个 则不进行检测分析
                    if (list.size() > 2) {
                        //将数据内容进行风险检测
                        List<Map<String, Object>> pyResult = getPyResponse(list, "/getwarndate");
                        //处理风险结果
                        dealRiskItemResult_Date(billNumber, info, pyResult, result);
                    }
                }

                //异常时间段
                if ("timezone".equals(type)) {
                    // Only the hour is kept, so rows from different days at the same hour share
                    // one key. For example, 09:15 and 09:50 on any day both become 09:00:000.
                    String dateFormatStr = "to_char("+ paramConfig.getColDate() +", 'HH:00:000')";
                    // pieData maps each hour key to its row count, and sum adds up the counts
                    // across all hours.
                    Map<String, Integer> pieData = new HashMap<>(16);
                    int sum = 0;
                    try (DataSet usedDs = QueryServiceHelper.queryDataSet(
                            "queryProPhetUsedData", objBillNumber,
                            paramConfig.getColDate(), new QFilter[]{copy}, paramConfig.getColDate());
                         //挑选出所有时间分组及对应的条目数
                         DataSet objectDs = usedDs.addField(dateFormatStr, "formatdateS")
                                 .groupBy(new String[]{"formatdateS"}).count().finish()) {
                        while (objectDs.hasNext()) {
                            Row temp = objectDs.next();
                            pieData.put(temp.getString("formatdateS"),
                                    temp.getInteger("count"));
                            sum += temp.getInteger("count");
                        }
                    }

                    // Same pattern as the to_char above, so the bill's hour lines up with the
                    // pieData keys.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:00:000");
                    String checkDateS = dateFormat.format(info.getSrcDate());
                    Integer pieInt = pieData.get(checkDateS);
                    logger.info("id:" + info.getId() + ">>ProPhetService-step-result:"
                            + System.currentTimeMillis() + "-sum:" + sum + "-pie:" + pieInt);
                    // An hour with no history counts as zero, which gives a ratio of 0 and is
                    // flagged under any positive limit.
                    if (pieInt == null) {
                        pieInt = 0;
                    }
                    // No object rows at all leave no share to judge, so the bill is not checked, as
                    // the date and time checks skip too few buckets.
                    if (sum == 0) {
                        continue;
                    }

                    // Six decimals with HALF_UP rounding. For example, 4 rows in the bill's hour
                    // out of 200 gives 0.020000, which is below 0.05, so the bill is reported.
                    BigDecimal ratio = BigDecimal.valueOf(pieInt)
                            .divide(BigDecimal.valueOf(sum), 6, RoundingMode.HALF_UP);
                    if (ratio.doubleValue() < limit) {
                        RiskItemResult riskItemResult = new RiskItemResult();
                        riskItemResult.setDataType(billNumber);
                        riskItemResult.setBillId(info.getId());
                        riskItemResult.setBillNo(info.getBillNo());
                        // The ratio is inserted into the message with four decimals; the example
                        // above would read 0.0200.
                        riskItemResult.setErrorDescDetail(
                                String.format(ResManager.loadKDString("通过大数据分析，" +
                                        "该组织本单业务交易时间属于异常时间范围内(概率：%s)，" +
                                        "存在业务风险。", "ProPhetService_1",
                                        "tmc-fcs-mservice", new Object[0]),
                                        String.format("%.4f", ratio.doubleValue())));
                        result.add(riskItemResult);
                    }
                }
            }
            logger.info("ProPhetService-step-end:" + System.currentTimeMillis());
        }

        // Holds results from every filter entry and every check type that ran.
        return result;
    }

    /**
     * 按小时分组统计对象数据条目数，生成检测请求数据
     * @param dateField 日期字段
     * @param objBillNumber 过滤对象单据标识
     * @param select 查询字段
     * @param qFilter 过滤条件
     * @return 请求数据
     */
    private List<Map<String, Object>> buildRequest_Time(
            String dateField, String objBillNumber, String select, QFilter qFilter) {

        // Keeps the date and the hour, so each key is one clock hour on one day and rows are
        // counted per hour.
        String dateFormatStr = "to_char("+ dateField +", 'yyyy-MM-dd HH:00:000')";
        List<Map<String, Object>> list = new ArrayList<>(10);
        try (DataSet usedDs = QueryServiceHelper.queryDataSet("queryProPhetUsedData", objBillNumber,
                select, new QFilter[]{qFilter}, dateField);
             //挑选出所有日期分组及对应的条目数
             DataSet objectDs = usedDs.addField(dateFormatStr, "formatdateS")
                     .groupBy(new String[]{"formatdateS"}).count().finish()) {
            while (objectDs.hasNext()) {
                Row temp = objectDs.next();
                Map<String, Object> tempP = new HashMap<>();
                tempP.put("ds", temp.getString("formatdateS").replace(" ", "T"));
                tempP.put("y", temp.getInteger("count"));

                list.add(tempP);
            }
        }

        return list;
    }

    /**
     * 将异常检测出来的数据统一生成风险项目问题描述
     * @param billNumber 业务单据标识
     * @param info 业务数据
     * @param pyResult 检测结果
     * @param result 结果
     */
    private void dealRiskItemResult_Time(
            String billNumber, ProPhetInfo info, List<Map<String, Object>> pyResult, List<RiskItemResult> result) {
        if (!pyResult.isEmpty()) {
            // Uses the same hourly pattern as buildRequest_Time so the bill's key can equal a
            // returned "ds".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:000");
            String checkDateS = dateFormat.format(info.getSrcDate()).replace(" ","T");
            for (Map<String, Object> temp : pyResult) {
                if (temp.get("ds").equals(checkDateS)) {
                    RiskItemResult riskItemResult = new RiskItemResult();
                    riskItemResult.setDataType(billNumber);
                    riskItemResult.setBillId(info.getId());
                    riskItemResult.setBillNo(info.getBillNo());
                    riskItemResult.setErrorDescDetail(
                            ResManager.loadKDString("通过大数据分析，" +
                                    "该组织本单业务交易时间属于异常时间范围内，存在业务风险。"
                                    , "ProPhetService_2",
                                    "tmc-fcs-mservice", new Object[0])
                    );
                    result.add(riskItemResult);
                    break;
                }
            }
        }
    }

    /**
     * 发起云端请求
     * @param paramList 发送数据
     * @param method 对应预测方法
     * @return 结果
     */
    public List<Map<String, Object>> getPyResponse(
            List<Map<String, Object>> paramList, String method) {

        List<Map<String, Object>> resList = new ArrayList<>(10);
        // The endpoint is the configured risk server path with the method path appended.
        String url = RiskServiceHelper.getRiskServerPath() + method;
        try {
            //序列化为Json请求
            String req = SerializationUtils.toJsonString(paramList);
            //请求超时时间5秒
            String response = HttpHelper.doPost(url, req, 5000);
            // The response is parsed as a list of the raw class taken from resList, so its entries
            // are whatever maps the JSON parser produces.
            resList = SerializationUtils
                    .fromJsonString(response, resList.getClass());

        }
        catch (Exception e) {
            // A serialization, network or parse failure is only logged. The empty list is
            // returned, so callers create no risk item.
            logger.error("ProPhetService:", e);
        }

        return resList;
    }

    /**
     * 时间段是否合法检测
     * @param billIdList 业务数据id列表
     * @param itemConfig 规则项目配置项
     * @return 风险信息列表
     */
    public List<RiskItemResult> diagnosisTimeZone(List<Long> billIdList, DynamicObject itemConfig) {
        // The hour-of-day share check runs entirely on local query results, and no server request
        // is made.
        return  diagnosis(billIdList, itemConfig, "timezone");
    }

}
