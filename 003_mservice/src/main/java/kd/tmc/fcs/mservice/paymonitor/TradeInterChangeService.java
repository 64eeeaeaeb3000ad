/*
 * Flags bills that move money back and forth between accounts. For each check configuration, the
 * current bills become pay-to-receive account edges and earlier records of the checked entity with
 * the same amounts become further edges; any current bill whose id lies on a cycle is reported.
 * Amounts are compared by their String form, and one directed graph is built per amount, with
 * accounts as vertices and edges carrying the bill ids behind them. The earlier records come from
 * one of two sources, chosen by the UseCacheData parameter: a gzip-compressed per-entity snapshot
 * in the distributed cache, topped up by creation time, or batched database queries restricted to
 * the current amounts. diagnosisChange is the only public entry and the other methods serve it.
 */
package kd.tmc.fcs.mservice.paymonitor;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.graph.Edge;
import kd.tmc.fbp.common.graph.Graph;
import kd.tmc.fbp.common.graph.Path;
import kd.tmc.fbp.common.graph.Vertex;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.TradeInterChangeConfig;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.RiskChangeServiceHelper;
import kd.tmc.fcs.common.model.RiskAmountBean;
import kd.tmc.fcs.common.model.RiskAmountCacheBean;
import kd.tmc.fcs.common.model.RiskItemResult;

import org.apache.commons.lang3.tuple.Pair;

public class TradeInterChangeService {

    /**
     * Shared by all instances; holds the compressed snapshot and its timestamp under keys suffixed
     * with the checked entity's number, so each checked entity has its own pair of entries.
     */
    private final static DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    private final static Log logger = LogFactory.getLog(TradeInterChangeService.class);
    /**
     * Set while a caller runs the full initial query for the cache; getRightGraphMapUseCache lets
     * one caller set it and makes the others wait until it is cleared. Being an instance field, it
     * only coordinates calls made through the same service object.
     */
    private AtomicBoolean isQuerying = new AtomicBoolean(false);

    /**
     * 诊断划来划去风险
     *
     * @param billList
     * @param riskItemConfig
     */
    public List<RiskItemResult> diagnosisChange(List<DynamicObject> billList, DynamicObject riskItemConfig) {
        // Results from all configurations go into one list, so a bill can appear once for each
        // configuration whose cycles include it.
        List<RiskItemResult> resultList = new ArrayList<>(10);
        List<TradeInterChangeConfig> configList = TradeInterChangeConfig.loadFromDynamicObject(riskItemConfig);
        for (TradeInterChangeConfig config : configList) {
            Set<RiskAmountBean> leftAmountSet = new HashSet<>(10);
            // Maps current bill ids to bills so dealResultInfo can keep only ids of the bills
            // being checked; Collectors.toMap throws IllegalStateException if two bills share an
            // id.
            Map<Long, DynamicObject> billMaps = billList.stream().collect(Collectors.toMap(o -> o.getLong("id"), e -> e));
            // 获取当前单据信息
            genAmountBeansList(leftAmountSet, billList, config, "pay");
            // 当前单据能够体现流入流出的金额数据
            Set<Object> amountSet = billList.stream().filter(o -> EmptyUtil.isNoEmpty(o.get(config.getPayAmount())) && new BigDecimal(String.valueOf(o.get(config.getPayAmount()))).compareTo(BigDecimal.ZERO) != 0).map(s -> s.get(config.getPayAmount())).collect(Collectors.toSet());
            // With sameBill one record carries both directions, so receive amounts of the current
            // bills are searched too; e.g. pay amounts 100 and 250 plus a receive amount 80 give
            // the search set {100, 250, 80}.
            boolean sameBill = config.isSameBill();
            if (sameBill) {
                amountSet.addAll(billList.stream().filter(o -> EmptyUtil.isNoEmpty(o.get(config.getRecAmount())) && new BigDecimal(String.valueOf(o.get(config.getRecAmount()))).compareTo(BigDecimal.ZERO) != 0).map(s -> s.get(config.getRecAmount())).collect(Collectors.toSet()));
            }
            // 从库中查询或者取出缓存的右图信息
            Map<String, List<RiskAmountCacheBean>> rightCachehMap = getRightGraphMap(amountSet, config);
            // A new Graph per amount is built on every configuration pass, so left edges added for
            // one configuration are never added to another configuration's graphs.
            Map<String, Graph> rightGraphhMap = drawGraphInfoByMap(rightCachehMap);
            // 循环匹配环路信息
            List<List<Path>> resultPath = new ArrayList<>(16);
            long startTime = System.currentTimeMillis();
            // When the current bills gave no beans or no earlier records matched, matching is
            // skipped; resultPath stays empty and dealResultInfo adds nothing.
            if (EmptyUtil.isNoEmpty(leftAmountSet) && !rightCachehMap.isEmpty()) {
                // Beans without an amount are dropped. For each remaining amount, the current
                // bills' edges join the earlier-records graph of the same amount, so a cycle needs
                // every edge to carry that exact amount string: current A→B 100 plus earlier B→A
                // 100 form a cycle, while an earlier B→A 99 sits in another graph.
                Map<String, List<RiskAmountBean>> amountGroup = leftAmountSet.stream()
                        .filter(s -> EmptyUtil.isNoEmpty(s.getAmount()))
                        .collect(Collectors.groupingBy(RiskAmountBean::getAmount));
                for (Map.Entry<String, List<RiskAmountBean>> entry : amountGroup.entrySet()) {
                    String entryKey = entry.getKey();
                    // Amounts with no earlier records have no graph and are skipped.
                    Graph graph = rightGraphhMap.getOrDefault(entryKey, null);
                    if (graph != null) {
                        drawGraphInfo(entry.getValue(), graph);
                        // Only the path lists of the found cycles are used; the edge array on the
                        // left of the pair is not read.
                        Pair<Edge[], List<List<Path>>> cycles = graph.findCycles();
                        resultPath.addAll(cycles.getRight());
                    }
                }
            }
            logger.info("筛查划来划去内存计算耗时(ms):{}", System.currentTimeMillis() - startTime);
            dealResultInfo(resultList, resultPath, billMaps, config);
        }
        return resultList;

    }

    /**
     * Only the exact string true selects the cache path; any other value, including none, uses the
     * amount-restricted query.
     */
    private Map<String, List<RiskAmountCacheBean>> getRightGraphMap(Set<Object> amountSet, TradeInterChangeConfig config) {
        // 是否使用缓存
        String paramValue = RiskChangeServiceHelper.loadRiskParamValue("UseCacheData");
        if ("true".equals(paramValue)) {
            return getRightGraphMapUseCache(config);
        } else {
            return getRightGraphMapUseAmountFilter(amountSet, config);
        }
    }

    /**
     * Returns the stored snapshot for the configuration's entity, topped up with records created
     * since it was stored; if no snapshot is stored, it runs a full query and stores the result.
     */
    private Map<String, List<RiskAmountCacheBean>> getRightGraphMapUseCache(TradeInterChangeConfig config) {
        Map<String, List<RiskAmountCacheBean>> rightCacheMap = new HashMap<>(16);
        // Captured before querying; it ends the createtime window below and is stored as the new
        // snapshot time, so the next call's window starts where this one ended.
        String currentTime = DateUtils.formatString(DateUtils.getCurrentTime(), "yyyy-MM-dd HH:mm:ss");
        byte[] cacheByte = cache.getByteValue("tmc.fcs.TradeInterChangeService_" + config.getCheckNumber());
        String cacheTimeStr = (String) cache.get("tmc.fcs.TradeInterChangeService.Time_" + config.getCheckNumber());
        // The stored time has the form yyyy-MM-dd HH:mm:ss, so its first ten characters are the
        // date. A snapshot from an earlier day has both entries removed, which sends a later call
        // down the full-query branch.
        if (EmptyUtil.isNoEmpty(cacheTimeStr)) {
            String currentDate = DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd");
            if (!currentDate.equals(cacheTimeStr.substring(0,10))) {
                cache.remove("tmc.fcs.TradeInterChangeService_" + config.getCheckNumber());
                cache.remove("tmc.fcs.TradeInterChangeService.Time_" + config.getCheckNumber());
            }
        }
        if (EmptyUtil.isNoEmpty(cacheByte)) {
            logger.info("筛查划来划去通过缓存取数据");
            try {
                long startTime = System.currentTimeMillis();
                rightCacheMap = unzipGraphMap(cacheByte);
                logger.info("筛查划来划去解压缓存耗时(ms):{}", System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                logger.error("筛查划来划去解压数据异常:", e);
            }
            // An empty map, from a failed or empty unzip, skips the top-up and is returned as is.
            if (!rightCacheMap.isEmpty()) {
                Date time = DateUtils.stringToDate(cacheTimeStr, "yyyy-MM-dd HH:mm:ss");
                // The window runs from the stored time to now, both ends inclusive, and picks up
                // records created since the snapshot.
                QFilter qFilter = new QFilter("createtime", ">=", time);
                qFilter.and("createtime", "<=", DateUtils.stringToDate(currentTime, "yyyy-MM-dd HH:mm:ss"));
                Set<RiskAmountBean> newAmountSet = queryReverseInfo(config, qFilter);
                // The snapshot is only rewritten when new records were found; otherwise the stored
                // time stays unchanged.
                if (EmptyUtil.isNoEmpty(newAmountSet)) {
                    Map<String, List<RiskAmountBean>> amountGroup = newAmountSet.stream()
                            .filter(s -> EmptyUtil.isNoEmpty(s.getAmount()))
                            .collect(Collectors.groupingBy(RiskAmountBean::getAmount));
                    for (Map.Entry<String, List<RiskAmountBean>> entry : amountGroup.entrySet()) {
                        putCacheMap(rightCacheMap, entry);
                    }
                    cacheRiskAmountInfo(rightCacheMap, config, currentTime);
                }
            }
        } else {
            // 只允许一个线程初始化缓存，其他线程等待后重新取缓存
            if (!isQuerying.compareAndSet(false, true)) {
                // A caller that loses the compareAndSet spins, logging on each pass, until the
                // loader clears the flag. It then starts over and reads the snapshot the loader
                // stored, or becomes the loader itself if nothing was stored.
                while (isQuerying.get()) {
                    logger.info("查询缓存线程正在执行...其他线程等待执行...");
                }
                return getRightGraphMapUseCache(config);
            }
            try {
                // 初始化从全量数据查询
                Set<RiskAmountBean> rightAmountSet = queryReverseInfo(config, null);

                // The null filter passed to queryReverseInfo means every record of the checked
                // entity within the object scope is loaded.
                if (EmptyUtil.isNoEmpty(rightAmountSet)) {
                    Map<String, List<RiskAmountBean>> amountGroup = rightAmountSet.stream()
                            .filter(s -> EmptyUtil.isNoEmpty(s.getAmount()))
                            .collect(Collectors.groupingBy(RiskAmountBean::getAmount));
                    for (Map.Entry<String, List<RiskAmountBean>> entry : amountGroup.entrySet()) {
                        putCacheMap(rightCacheMap, entry);
                    }
                    cacheRiskAmountInfo(rightCacheMap, config, currentTime);
                }
                // The flag is reset on both success and failure so waiting threads leave their
                // loop. A failure is logged with its cause and thrown on; nothing is cached.
                isQuerying.set(false);
            } catch (Exception e) {
                isQuerying.set(false);
                logger.error("避免出现异常线程死锁...", e);
                throw e;
            }
        }
        return rightCacheMap;
    }

    /**
     * Fetches earlier records whose receive amount, and with sameBill also pay amount, equals one
     * of the current amounts. It works in two steps: id queries per amount batch, then one query
     * by the collected ids for the needed fields.
     */
    private Map<String, List<RiskAmountCacheBean>> getRightGraphMapUseAmountFilter(Set<Object> amountSet, TradeInterChangeConfig config) {
        Map<String, List<RiskAmountCacheBean>> rightCachehMap = new HashMap<>(16);
        // The fixed id and billno fields are read alongside the configured reverse fields.
        String reverseProp = "id,billno," + String.join(",", config.getReverseField());
        String objectScope = config.getObjectScope();
        List<QFilter> filterList = new ArrayList<>(2);
        ConditionFactory factory = new ConditionFactory();
        // The object scope is stored as a JSON CRCondition. Its filter condition becomes a QFilter
        // applied to every batch query, and the same condition primes the factory for the second
        // check below.
        if (EmptyUtil.isNoEmpty(objectScope)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(config.getObjectScope(), CRCondition.class);
            factory.init(conditionObj, config.getCheckNumber());
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(config.getCheckNumber());
            FilterBuilder filterBuilder = new FilterBuilder(dataType, conditionObj.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            filterList.add(filterBuilder.getQFilter());
        }
        // Collects ids across both amount fields; as a set, it fetches a record matched by both
        // fields once.
        Set<Long> recIds = new HashSet<>(16);
        long startTime = System.currentTimeMillis();
        setQueryByAmountField(recIds, filterList, config.getRecAmount(), config.getCheckNumber(), new ArrayList<>(amountSet));
        logger.info("筛查划来划去逆向金额耗时(ms):{}", System.currentTimeMillis() - startTime);
        if (config.isSameBill()) {
            startTime = System.currentTimeMillis();
            // 查询正向使用
            setQueryByAmountField(recIds, filterList, config.getPayAmount(), config.getCheckNumber(), new ArrayList<>(amountSet));
            logger.info("筛查划来划去正向金额耗时(ms):{}", System.currentTimeMillis() - startTime);
        }
        QFilter idFilter = new QFilter("id", "in", recIds);
        startTime = System.currentTimeMillis();
        // One query by id gets the full field set, so the amount batches only had to return ids.
        DynamicObjectCollection reverDatas = QueryServiceHelper.query(config.getCheckNumber(),
                reverseProp, idFilter.toArray());
        logger.info("筛查划来划去ID过滤耗时(ms):{}", System.currentTimeMillis() - startTime);
        List<DynamicObject> reverDataList = new ArrayList<>(reverDatas);
        // 二次判断条件
        if (!factory.isExpressionExecuter()) {
            Set<Long> reverIds = reverDataList.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            Set<Long> reverMatchIds = factory.runCondition(reverIds);
            reverDataList = reverDatas.stream().filter(s -> reverMatchIds.contains(s.getLong("id"))).collect(Collectors.toList());
        }
        Set<RiskAmountBean> rightAmountSet = new HashSet<>(16);
        // Earlier records are read in the receive direction, or with sameBill by whichever of
        // their amounts are positive.
        genAmountBeansList(rightAmountSet, reverDataList, config, "rec");
        // 转化rightGraph
        if (EmptyUtil.isNoEmpty(rightAmountSet)) {
            // Unlike the cache path, beans missing either account are dropped here, so every edge
            // in this map joins two non-empty accounts.
            Map<String, List<RiskAmountBean>> amountGroup = rightAmountSet.stream()
                    .filter(s -> EmptyUtil.isNoEmpty(s.getAmount()) && EmptyUtil.isNoEmpty(s.getPayAccount()) && EmptyUtil.isNoEmpty(s.getRecAccount()))
                    .collect(Collectors.groupingBy(RiskAmountBean::getAmount));
            for (Map.Entry<String, List<RiskAmountBean>> entry : amountGroup.entrySet()) {
                putCacheMap(rightCachehMap, entry);
            }
        }
        return rightCachehMap;
    }

    /**
     * Rebuilds the list for one amount key with one bean per pay#rec pair. A pair already cached
     * under that amount keeps its bean and ids, and the new group's ids are added to the bean of
     * their pair; pairs not in the new group stay as they were.
     */
    private void putCacheMap( Map<String, List<RiskAmountCacheBean>> cacheMap, Map.Entry<String, List<RiskAmountBean>> entry) {
        String amount = entry.getKey();
        Map<String, RiskAmountCacheBean> tempMap = new HashMap<>(16);
        if (cacheMap.containsKey(amount)) {
            List<RiskAmountCacheBean> cacheBeans = cacheMap.get(amount);
            for (RiskAmountCacheBean riskAmountBean : cacheBeans) {
                String cacheKey = riskAmountBean.getPayAccount() + "#" + riskAmountBean.getRecAccount();
                // Existing beans with the same pay#rec key are folded into the first one, so the
                // rebuilt list holds one bean per pair.
                tempMap.merge(cacheKey, riskAmountBean, (kept, same) -> { kept.addAllIds(same.getIds()); return kept; });
            }
            cacheMap.remove(amount);
        }
        for (RiskAmountBean riskAmountBean : entry.getValue()) {
            String cacheKey = riskAmountBean.getPayAccount() + "#" + riskAmountBean.getRecAccount();
            // Keys are built from String forms, so a null account becomes the text null in the
            // key. Example: cached [A#B {1}] plus new [A#B id 2, C#A id 3] gives [A#B {1, 2}, C#A
            // {3}], in HashMap order.
            RiskAmountCacheBean cacheBean = tempMap.computeIfAbsent(cacheKey, k -> new RiskAmountCacheBean());
            cacheBean.setPayAccount(riskAmountBean.getPayAccount());
            cacheBean.setRecAccount(riskAmountBean.getRecAccount());
            cacheBean.getIds().add(riskAmountBean.getId());
        }
        // Replaces the list removed above for this amount.
        cacheMap.put(entry.getKey(), new ArrayList<>(tempMap.values()));
    }

    /**
     * Builds one directed Graph per amount key, with one edge per cached pay-to-receive bean
     * carrying its bill ids; these graphs hold only earlier records until drawGraphInfo adds the
     * current ones.
     */
    private Map<String, Graph> drawGraphInfoByMap( Map<String, List<RiskAmountCacheBean>> rightCachehMap) {
        Map<String, Graph> rightGraphhMap = new HashMap<>(16);
        for (Map.Entry<String, List<RiskAmountCacheBean>> entry : rightCachehMap.entrySet()) {
            Graph graph = new Graph();
            List<RiskAmountCacheBean> riskAmountCacheBeans = entry.getValue();
            for (RiskAmountCacheBean riskAmountBean : riskAmountCacheBeans) {
                Vertex vertexPay = new Vertex(riskAmountBean.getPayAccount());
                graph.addVertex(vertexPay);
                Vertex vertexRec = new Vertex(riskAmountBean.getRecAccount());
                graph.addVertex(vertexRec);
                graph.addEdge(vertexPay, vertexRec, riskAmountBean.getIds());
            }
            rightGraphhMap.put(entry.getKey(), graph);
        }
        return rightGraphhMap;
    }

    /**
     * Adds the current bills of one amount to that amount's graph. Every non-empty account becomes
     * a vertex, and each bean with both accounts adds its bill id to the pay-to-receive edge,
     * creating the edge on first use.
     */
    private static void drawGraphInfo(List<RiskAmountBean> riskAmountBeanList, Graph graph) {
        Set<String> payAccountSet = riskAmountBeanList.stream().map(RiskAmountBean::getPayAccount).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        Set<String> recAccountSet = riskAmountBeanList.stream().map(RiskAmountBean::getRecAccount).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        payAccountSet.addAll(recAccountSet);
        for (String account : payAccountSet) {
            Vertex vertex = new Vertex(account);
            graph.addVertex(vertex);
        }
        for (RiskAmountBean riskAmountBean : riskAmountBeanList) {
            String payAccount = riskAmountBean.getPayAccount();
            String recAccount = riskAmountBean.getRecAccount();
            if (EmptyUtil.isNoEmpty(payAccount) && EmptyUtil.isNoEmpty(recAccount)) {
                Long billId = riskAmountBean.getId();
                Vertex payAccountVertex = graph.findVertexByName(payAccount);
                Vertex recAccountVertex = graph.findVertexByName(recAccount);
                // Vertices are looked up by name, so when earlier records already hold this
                // pay-to-receive edge, the current bill id is added to its ids rather than
                // creating a second edge.
                Edge edge = payAccountVertex.findEdge(recAccountVertex);
                if (edge == null) {
                    Set<Long> set = new HashSet<>(2);
                    set.add(billId);
                    graph.addEdge(payAccountVertex, recAccountVertex, set);
                } else {
                    edge.getIds().add(billId);
                }
            }
        }
    }

    /**
     * Pools the ids from all cycle paths and makes a result only for ids of the bills being
     * checked, one per bill however many cycles it lies on; earlier records on the same cycles are
     * not reported.
     */
    private static void dealResultInfo(List<RiskItemResult> resultList, List<List<Path>> resultPath, Map<Long, DynamicObject> billMaps, TradeInterChangeConfig config) {
        if (!resultPath.isEmpty()) {
            Set<Long> errorSet = new HashSet<>(10);
            Set<Long> billIds = resultPath.stream().flatMap(Collection::stream)
                    .flatMap(path -> path.getIds().stream()).collect(Collectors.toSet());
            billIds.forEach(id -> {
                if (billMaps.containsKey(id)) {
                    errorSet.add(id);
                }
            });
            for (Long errorId : errorSet) {
                RiskItemResult riskItemResult = new RiskItemResult();
                // The result is typed by the configuration's bill number, and billno comes from
                // the checked bill itself.
                riskItemResult.setDataType(config.getBillNumber());
                riskItemResult.setBillId(errorId);
                riskItemResult.setBillNo(billMaps.get(errorId).getString("billno"));
                riskItemResult.setErrorDescDetail(ResManager.loadKDString("通过大数据分析，该笔交易对方单位与过往已发生交易的对方单位间存在划来划去的行为，存在业务风险。",
                        "TradeInterChangeService_0", "tmc-fcs-mservice"));
                resultList.add(riskItemResult);
            }
        }
    }

    /**
     * Stores the compressed map and its time under the entity's two keys, each for 24 * 60 * 60 =
     * 86400 seconds. A null byte array leaves the cache untouched, and any exception is logged,
     * not thrown, so the diagnosis still returns.
     */
    private static void cacheRiskAmountInfo(Map<String, List<RiskAmountCacheBean>> cacheMap, TradeInterChangeConfig config, String currentTime) {
        long startTime = System.currentTimeMillis();
        try {
            byte[] bytes = zipGraphMap(cacheMap);
            if (bytes != null) {
                logger.info("筛查划来划去缓存字节长度：{}", bytes.length);
                // Both entries get the same lifetime, so the snapshot and the time it covers
                // expire at about the same moment.
                cache.put("tmc.fcs.TradeInterChangeService_" + config.getCheckNumber(), bytes, 24 * 60 * 60);
                cache.put("tmc.fcs.TradeInterChangeService.Time_" + config.getCheckNumber(), currentTime, 24 * 60 * 60);
            }
        } catch (Exception e) {
            logger.error("筛查划来划去压缩数据异常(ms):", e);
        }
        logger.info("筛查划来划去缓存耗时(ms):{}", System.currentTimeMillis() - startTime);
    }

    /**
     * graphMap 压缩为byte
     *
     * @param cacheMap
     * @return
     */
    private static byte[] zipGraphMap(Map<String, List<RiskAmountCacheBean>> cacheMap) {
        // Serializes first, then gzip-compresses. The inner try closes the GZIPOutputStream before
        // toByteArray, so the gzip trailer is in the returned bytes. Returns null on failure,
        // which cacheRiskAmountInfo treats as nothing to store.
        byte[] bytes = SerializationUtils.toByte(cacheMap);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            return out.toByteArray();
        } catch (Exception e) {
            logger.error("zipGraphMap error:", e);
            return null;
        }
    }

    /**
     * byte 解压为graphMap
     *
     * @param bytes
     * @return
     */
    private Map<String, List<RiskAmountCacheBean>> unzipGraphMap(byte[] bytes) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             GZIPInputStream gin = new GZIPInputStream(in);) {
            // Reads 256 bytes at a time until read returns -1 at the end of the stream.
            byte[] buffer = new byte[256];
            int n = 0;
            while ((n = gin.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
            return SerializationUtils.fromByte(bytes);
        } catch (Exception e) {
            logger.error("unzipGraphMap error:", e);
            // Any failure gives an empty map, which getRightGraphMapUseCache treats as no usable
            // snapshot.
            return new HashMap<>(16);
        }
    }

    /**
     * 查询划来划去风险数据
     *
     * @param config
     * @param qFilter 增量数据获取
     * @return
     */
    private static Set<RiskAmountBean> queryReverseInfo(TradeInterChangeConfig config, QFilter qFilter) {
        // Loads earlier records of the checked entity with no amount restriction, within the
        // object scope and an optional createtime window, and turns them into receive-direction
        // beans.
        Set<RiskAmountBean> returnSet = new HashSet<>(10);
        String reverseProp = "id,billno," + String.join(",", config.getReverseField());
        String objectScope = config.getObjectScope();
        List<QFilter> filterList = new ArrayList<>(2);
        // A null filter means the full initial load; a window filter means a top-up since the last
        // snapshot.
        if (qFilter != null) {
            filterList.add(qFilter);
        }
        ConditionFactory factory = new ConditionFactory();
        if (EmptyUtil.isNoEmpty(objectScope)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(config.getObjectScope(), CRCondition.class);
            factory.init(conditionObj, config.getCheckNumber());
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(config.getCheckNumber());
            FilterBuilder filterBuilder = new FilterBuilder(dataType, conditionObj.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            filterList.add(filterBuilder.getQFilter());
        }
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection reverDatas = QueryServiceHelper.query(config.getCheckNumber(),
                reverseProp, filterList.toArray(new QFilter[0]));
        logger.info("筛查划来划去缓存数据耗时(ms):{},是否新增数据{}", System.currentTimeMillis() - startTime, qFilter != null);
        List<DynamicObject> reverDataList = new ArrayList<>(reverDatas);
        // 二次判断条件
        if (!factory.isExpressionExecuter()) {
            Set<Long> reverIds = reverDataList.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            Set<Long> reverMatchIds = factory.runCondition(reverIds);
            reverDataList = reverDatas.stream().filter(s -> reverMatchIds.contains(s.getLong("id"))).collect(Collectors.toList());

        }
        genAmountBeansList(returnSet, reverDataList,
                config, "rec");
        return returnSet;
    }

    private static void setQueryByAmountField(Set<Long> recIds, List<QFilter> filterList, String amountField, String checkNumber, List<Object> amountSet) {
        // Runs id queries in batches of 50 amounts, or of the TradeInterChangeBatch parameter when
        // it is set; 120 amounts with the default give queries of 50, 50 and 20. A non-numeric
        // parameter makes parseInt throw, and Lists.partition rejects a size below 1.
        int batchBill = 50;
        String paramValue = RiskChangeServiceHelper.loadRiskParamValue("TradeInterChangeBatch");
        if (EmptyUtil.isNoEmpty(paramValue)) {
            batchBill = Integer.parseInt(paramValue);
        }
        List<List<Object>> partition = Lists.partition(amountSet, batchBill);
        for (List<Object> parts : partition) {
            QFilter recAmtFilter = new QFilter(amountField, "in", parts);
            // The amount filter is added for one query and removed after it, so batches are not
            // ANDed together and the caller's filterList holds only the scope filter again on
            // return.
            filterList.add(recAmtFilter);
            DynamicObjectCollection recAmtDatas = QueryServiceHelper.query(checkNumber,
                    "id", filterList.toArray(new QFilter[0]));
            recIds.addAll(recAmtDatas.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
            filterList.remove(recAmtFilter);
        }
    }

    /**
     * 生成单据的金额信息
     *
     * @param amountBeansSet
     * @param datas
     * @param config
     */
    private static void genAmountBeansList(Set<RiskAmountBean> amountBeansSet, List<DynamicObject> datas,
                                           TradeInterChangeConfig config, String direction) {
        // Each record gives one bean with its id and billno; the account and amount fields depend
        // on direction and sameBill.
        for (DynamicObject data : datas) {
            RiskAmountBean bean = new RiskAmountBean();
            bean.setId(data.getLong("id"));
            bean.setBillNo(data.getString("billno"));
            // With separate pay and receive bills, the direction alone picks the forward or
            // reverse fields.
            if (!config.isSameBill()) {
                if ("pay".equals(direction)) {
                    setPayInfo(bean, data, config);
                } else {
                    setRecInfo(bean, data, config);
                }
            } else {
                // With sameBill the sign decides. A positive pay amount fills the forward fields,
                // then a positive receive amount fills the reverse fields, overwriting the first
                // if both are positive. If neither is positive, the bean has no amount and is
                // dropped later by the amount grouping.
                String payAmount = String.valueOf(data.get(config.getPayAmount()));
                if (EmptyUtil.isNoEmpty(payAmount) && new BigDecimal(payAmount).compareTo(BigDecimal.ZERO) > 0) {
                    setPayInfo(bean, data, config);
                }
                String recAmount = String.valueOf(data.get(config.getRecAmount()));
                if (EmptyUtil.isNoEmpty(recAmount) && new BigDecimal(recAmount).compareTo(BigDecimal.ZERO) > 0) {
                    setRecInfo(bean, data, config);
                }
            }
            amountBeansSet.add(bean);
        }
    }

    /**
     * Fills the bean from the forward fields; empty values become null so the grouping and vertex
     * code can skip them.
     */
    private static void setPayInfo(RiskAmountBean bean, DynamicObject data, TradeInterChangeConfig config) {
        bean.setPayAccount(EmptyUtil.isEmpty(data.get(config.getForwardPayAccount())) ? null : String.valueOf(data.get(config.getForwardPayAccount())));
        bean.setAmount(EmptyUtil.isEmpty(data.get(config.getPayAmount())) ? null : String.valueOf(data.get(config.getPayAmount())));
        bean.setRecAccount(EmptyUtil.isEmpty(data.get(config.getForwardRecAccount())) ? null : String.valueOf(data.get(config.getForwardRecAccount())));
        bean.setEntity(config.getForwardEntity());
    }

    /**
     * Counterpart of setPayInfo for the reverse fields, with the same empty-to-null rule.
     */
    private static void setRecInfo(RiskAmountBean bean, DynamicObject data, TradeInterChangeConfig config) {
        bean.setPayAccount(EmptyUtil.isEmpty(data.get(config.getReversePayAccount())) ? null : String.valueOf(data.get(config.getReversePayAccount())));
        bean.setAmount(EmptyUtil.isEmpty(data.get(config.getRecAmount())) ? null : String.valueOf(data.get(config.getRecAmount())));
        bean.setRecAccount(EmptyUtil.isEmpty(data.get(config.getReverseRecAccount())) ? null : String.valueOf(data.get(config.getReverseRecAccount())));
        bean.setEntity(config.getReverseEntity());
    }

}
