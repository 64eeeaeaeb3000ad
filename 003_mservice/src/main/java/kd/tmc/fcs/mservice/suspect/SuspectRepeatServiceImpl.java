/*
 * Finds business records that look like duplicates of given target bills and stores them as
 * suspect-repeat bills. suspectRepeatGen loads each enabled suspect setting for the target entity
 * and clears earlier results for the bills under that setting. It then runs each match rule: with
 * one rule-filtered target id it queries matches directly, otherwise it joins target and check
 * data in memory. Both paths feed recordRepeatDataSet, which groups matches into suspect bills in
 * a shared list that is saved once at the end, and then write status and message back to the
 * matched target bills with SQL updates. updateSuspectRepeatInfo is a separate entry point that
 * sets or clears confirmation on suspect bills and writes that status back to their target bills.
 */
package kd.tmc.fcs.mservice.suspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.SuspectRepeatDetail;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state; every call passes the setting, rule, ids, log and result list it works
 * on, so one instance can serve concurrent calls.
 */
public class SuspectRepeatServiceImpl {

    private static final Log logger = LogFactory.getLog(SuspectRepeatServiceImpl.class);

    /*
    1.根据传入的目标单据类型 + 操作, 获取所有匹配的防重设置
    2. 跟据当前传入单据id, 删除防重表内当前单据的原有数据
    3. 根据匹配规则-逐一取出目标数据循环判断是否有重复
    4. 根据重复特征组装疑似重复单及明细
    5. 根据重复类型按规则更新原单据特征字段或提示信息字段
    6. 生成防重日志
     */
    public void suspectRepeatGen(String targetEntity, List<Long> billIds, String operationKey,String checkEntityParam) {
    	// Collects one log per processed setting; the finally block writes them all, on success
    	// and on failure alike.
    	List<SuspectRepeatLog> logList = new ArrayList<>(16);
        logger.info("当前疑似重复生成操作：" + operationKey);
        try {
            List<DynamicObject> suspectList = new ArrayList<>(16);

            // 根据传入的目标单据类型 + 操作, 获取所有匹配的防重设置
            QFilter qFilter = new QFilter("destentity.number", "=", targetEntity);
            qFilter.and("enable", "=", "1");
            // The check-entity filter is added only when a value is given, so a null or empty
            // parameter keeps every enabled setting for the target entity.
            if (EmptyUtil.isNoEmpty(checkEntityParam)) {
            	qFilter.and("checkentity.number", "=", checkEntityParam);
            }
            
            // Loads the setting fields and the match-rule entry fields (matching pairs, target
            // filter, check filter) in one call, so the rest of the method reads them from these
            // objects.
            Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache("fcs_suspectset",                            "number,checkop,checksignfield,messagefield,failmessage,ctrltype,checkentity,matchentity,"                                + "matchentity.matchrecord_tag,matchentity.destfilterrecord_tag,matchentity.checkfilterrecord_tag"
                                    , qFilter.toArray());
            if (!suspectSets.isEmpty()) {
                SuspectRepeatLog log = null;
                try {
                    // Computed once for all settings: target ids whose linked source bills already
                    // have confirmed landing suspect bills, so new suspect bills for them start
                    // out confirmed.
                    Set<Long> recordInfoIds = getRecordInfo(billIds);
                    for (DynamicObject suspectSet : suspectSets.values()) {
                        // The operation list is stored comma-joined; replaceFirst drops the first
                        // comma before splitting, so ",save,submit," gives {save, submit} because
                        // split drops trailing empty strings. A null operationKey skips the check
                        // and runs every setting.
                        Set<String> checkOP = Arrays.stream(suspectSet.getString("checkop").replaceFirst(",","")
                                .split(",")).collect(Collectors.toSet());
                        // 判断当前操作是否不需要做疑似重复
                        if (operationKey != null && !checkOP.contains(operationKey)) {
                            continue;
                        }

                        // 删除防重表内当前单据在该设置下的数据
                        deleteSupectData(billIds,suspectSet.getPkValue());

                        // log always refers to the most recent setting's log, which is the one the
                        // catch block tags with the stack trace.
                        log = createRepeatLog(suspectSet);
                        long time = System.nanoTime();

                        logger.info("疑似防重设置：" + suspectSet.getString("number"));

                        DynamicObject checkEntity = suspectSet.getDynamicObject("checkentity");
                        String checkEntityNumber = checkEntity.getString("number");
                        DynamicObjectCollection matchLists = suspectSet.getDynamicObjectCollection("matchentity");
                        for (DynamicObject matchRule : matchLists) {
                            // Every rule of the setting appends its suspect bills to the same
                            // suspectList; nothing is saved until all settings are done.
                            dealOneMatchRule(suspectSet, targetEntity, checkEntityNumber, matchRule, billIds,recordInfoIds,log,suspectList);
                        }
                        // Measures the elapsed time from the nanoTime captured before the rules
                        // ran, so it covers every rule of this setting.
                        setSuspectRepeatLogCostTime(log, time);
                        logList.add(log);
                            
                    }
                    logger.info("判断suspectList是否为空：开始");
                    if (EmptyUtil.isNoEmpty(suspectList)) {
                        // The collected suspect bills are saved in one call inside a
                        // TX.requiresNew handle, apart from any transaction the caller holds.
                        try (TXHandle ignored = TX.requiresNew()) {
                            SaveServiceHelper.save(suspectList.toArray(new DynamicObject[0]));
                        }
                    }
                    logger.info("判断suspectList是否为空：结束");
                } catch (Exception e) {
                	// The stack trace is stored on the current setting's log before rethrowing, so
                	// the batch written in the finally block records the failure.
                	String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                    if(log != null) {
                    	log.setException(exceptionStr);
                        // The last setting's log is already in the list when the final save fails.
                        if (!logList.contains(log)) {
                            // contains guards against a double entry when the failure happens
                            // during the final save, after the last log was already added.
                            logList.add(log);
                        }
                    }          
                    throw e;
                }
            }

        }finally {
        	// Runs whether or not an exception escaped, so logs of settings processed before a
        	// failure are still written.
        	PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
            payLogger.logBatch(logList);
        }
    }

    /**
     * Narrows the bill ids by the rule's target filter, then picks a checking strategy by count:
     * one id is matched with a value filter pushed into the check query, several ids are matched
     * by joining target and check data sets. An empty result after filtering ends the rule with no
     * output.
     */
    protected void dealOneMatchRule(DynamicObject suspectSet,String targetEntityNumber, String checkEntityNumber, DynamicObject matchRule, List<Long> billIds, 
    		Set<Long> hasComfirmBillIds, SuspectRepeatLog log,List<DynamicObject> suspectList) {
        // 根据目标过滤条件取出符合条件的 id
        String targetFilterRecord = matchRule.getString("destfilterrecord_tag");
        // A blank target filter keeps all given ids; otherwise the condition is evaluated over
        // them and only passing ids remain.
        Set<Long> fitTargetIds = getFitBillIds(targetFilterRecord, targetEntityNumber, billIds);
        if (EmptyUtil.isNoEmpty(fitTargetIds)) {
            if (fitTargetIds.size() == 1) {
                // 如果单据数只有1个,则直接单笔有无重复的判断
                oneDataCheck(fitTargetIds, matchRule, suspectSet, targetEntityNumber, checkEntityNumber,hasComfirmBillIds,log,suspectList);
            } else {
                // 如果单据数大于1个,则使用join的方式比较字段值
                manyDataCheck(fitTargetIds, matchRule, suspectSet, targetEntityNumber, checkEntityNumber,hasComfirmBillIds, log,suspectList);
            }
        }
    }

    /**
     * Finds matches for a single target bill by turning its field values into a filter on the
     * check entity, then tags each matching row with the target's id and bill number before
     * building suspect bills and writing back the status fields.
     */
    private void oneDataCheck(Set<Long> fitTargetIds, DynamicObject matchRule, DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber,Set<Long> hasComfirmBillIds, 
    		SuspectRepeatLog log,List<DynamicObject> suspectList){
        // The caller only reaches here with exactly one id, so the first array element is that id.
        Long fitTargetId = (Long) fitTargetIds.toArray()[0];
        String record = matchRule.getString("matchrecord_tag");
        // Each map in the rule's JSON pairs a target field (destkey) with a check field (checkkey)
        // and carries display names (shortname, destname, checkname); list order keeps the pairs
        // aligned by index.
        List<Map<String, Object>> recordLists = SerializationUtils.fromJsonStringToList(record, Map.class);

        // 查询当前单据目标条件查询字段值
        List<String> targetQueryList = recordLists.stream().map(s -> (String) s.get("destkey")).collect(Collectors.toList());
        DataSet targetDataSet = queryTargetDataSet(fitTargetIds, targetEntityNumber, targetQueryList);
        // Testing a copy for emptiness leaves the original data set unread, so its first row can
        // still supply the bill number below.
        if (targetDataSet == null || targetDataSet.copy().isEmpty()){
            return;
        }

        // 查询业务单条件查询字段值
        List<String> checkQueryList = recordLists.stream().map(s -> (String) s.get("checkkey")).collect(Collectors.toList());
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
        Map<String, Object> checkMap = getQfilterByEntity(checkFilterRecord, checkEntityNumber);
        // The first date-time field in the check filter, if any, is carried into each suspect
        // entry as its date.
        String datefield = (String) checkMap.get("datefield");

        //查询出符合条件的业务单据
        DataSet repeatDataSet = queryRepeatDataSet(matchRule, checkMap, checkEntityNumber, checkQueryList, targetEntityNumber, targetDataSet, targetQueryList, fitTargetId);
        long beginTime = System.currentTimeMillis();
        logger.info("单笔判断是否为空前时间：" + beginTime);
        if (repeatDataSet != null && repeatDataSet.hasNext()){
            // All rows of the target query belong to the one target bill, so the first row's bill
            // number stands for it.
            String targetBillno = targetDataSet.iterator().next().getString("targetBillno");
            // addFields takes expressions: the id goes in as a numeric literal and the bill number
            // wrapped in quotes as a string literal, so id 101 with number PA-01 gives "101" and
            // "'PA-01'" as the targetId and targetBillno columns.
            repeatDataSet = repeatDataSet.addFields(new String[]{String.valueOf(fitTargetId),"'" + targetBillno + "'"},new String[]{"targetId","targetBillno"});
            logger.info("单笔判断是否为空后时间：" + (System.currentTimeMillis() - beginTime));

            Set<Long> writeBackId = new HashSet<>(16);

            // 将重复结果集组装为疑似重复单
            beginTime = System.currentTimeMillis();
            logger.info("单笔repeat保存开始：" + beginTime);
            // Rows here carry check-side column names only, so field labels are keyed by checkkey;
            // the values are equal to the target's because the check query filtered on them.
            recordRepeatDataSet(writeBackId, hasComfirmBillIds, suspectList, recordLists, repeatDataSet, log, suspectSet, targetEntityNumber,checkEntityNumber, datefield,"checkkey");

            logger.info("单笔repeat保存结束" + (System.currentTimeMillis() - beginTime));

            // 根据防重配置更新原单据
            writeBackTargetBillMessage(suspectSet, writeBackId, targetEntityNumber, "0");
        }
        // Logged whether or not matches were found; without matches it measures from the time
        // taken before the match test.
        logger.info("endTime：" + (System.currentTimeMillis() - beginTime));
    }

    /**
     * Builds the check-entity query for the single-target path: the rule's check filter, narrowed
     * to rows whose paired fields equal the target's values, minus the target itself when both
     * entities are the same. Returns null when the advanced expression rejects every row.
     */
    private DataSet queryRepeatDataSet(DynamicObject matchRule, Map<String, Object> checkMap, String checkEntityNumber, List<String> checkQueryList,String targetEntityNumber,
                                DataSet targetDataSet, List<String> targetQueryList, Long fitTargetId) {
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
        // The filter object from checkMap is extended in place; getQfilterByEntity builds a fresh
        // map for each call.
        QFilter checkFilter = (QFilter) checkMap.get("qfilter");

        List<String> queryList = new ArrayList<>(checkQueryList.size());
        queryList.addAll(checkQueryList);
        String datefield = (String) checkMap.get("datefield");
        // The date column is queried too, unless it is already one of the matched fields, so the
        // suspect entry can read it later.
        if (datefield != null && !checkQueryList.contains(datefield)) {
            queryList.add(datefield);
        }

        logger.info("checkFilter业务单查询条件处理前：" + checkFilter);

        // Without this the target bill would match its own stored values and be reported as its
        // own duplicate.
        if(targetEntityNumber.equals(checkEntityNumber)){
            checkFilter.and("id","!=",fitTargetId);
        }

        // The single map entry "record" serves as an accumulator for the combined value filter
        // across target rows.
        Map<String,QFilter> record = new HashMap<>(16);

        // Each target row becomes an AND of equalities on the paired check fields, and rows are
        // ORed: rows (100, A) and (200, B) on destkeys amount, payee give (applyamount = 100 AND
        // receiver = A) OR (applyamount = 200 AND receiver = B).
        for(Row row : targetDataSet.copy()){
            QFilter tempFilter = QFilter.of("1 = 1");
            for (int i = 0;i < targetQueryList.size();i++) {
                Object o = row.get(targetQueryList.get(i));
                tempFilter.and(checkQueryList.get(i),"=",o);
            }
            record.put("record",record.getOrDefault("record",null) == null? tempFilter : record.get("record").or(tempFilter));
        }

        checkFilter.and(record.get("record"));

        logger.info("checkFilter业务单查询条件处理后：" + checkFilter);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(checkEntityNumber);
        // Basedata entities are queried with id standing in for the bill number, since the code
        // does not read billno from them.
        String queryFiled = ",id as checkId,billno as checkBillno,creator as checkCreator";
        if(mainType instanceof BasedataEntityType){
            queryFiled = ",id as checkId,id as checkBillno,creator as checkCreator";
        }
        DataSet checkDataSet = QueryServiceHelper.queryDataSet("checkDataSet",checkEntityNumber,TmcBusinessBaseHelper.listToString(queryList) + queryFiled,checkFilter.toArray(),null);

        // 判断是否需要根据过滤表达式过滤业务单据
        if(!"".equals(checkMap.get("expression"))){
            // Any expression other than the empty string set by getQfilterByEntity triggers a
            // second pass that runs the whole check condition over the returned ids.
            logger.info("高级过滤：" + checkMap.get("expression"));
            List<Long> checkIdLists = new ArrayList<>(16);
            for(Row rows: checkDataSet.copy()){
                checkIdLists.add(rows.getLong("checkId"));
            }
            // The ids are collected from a copy so checkDataSet stays readable for the filter
            // applied below.
            Set<Long> fitCheckIds = getFitBillIds(checkFilterRecord, checkEntityNumber, checkIdLists);
            if (EmptyUtil.isEmpty(fitCheckIds)) {
                // Returning null tells oneDataCheck that no check record passed, so it creates
                // nothing for this rule.
                return null;
            }else {
                // Keeps only rows whose checkId passed the condition, applied to the data set
                // already queried instead of querying again.
                checkDataSet = checkDataSet.filter("checkId in (" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(fitCheckIds)) + ")");
            }
        }

        return checkDataSet;
    }

    /**
     * Handles several target bills at once: loads every check record passing the rule's check
     * filter, joins it to the target rows on the paired fields, removes self-matches when target
     * and check entity are the same, and turns the joined rows into suspect bills.
     */
    private void manyDataCheck(Set<Long> fitTargetIds, DynamicObject matchRule, DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber,Set<Long> hasComfirmBillIds,
    		SuspectRepeatLog log,List<DynamicObject> suspectList){
        String record = matchRule.getString("matchrecord_tag");
        List<Map<String, Object>> recordLists = SerializationUtils.fromJsonStringToList(record, Map.class);

        // 查询当前单据目标条件查询字段值
        List<String> targetQueryList = recordLists.stream().map(s -> (String) s.get("destkey")).collect(Collectors.toList());
        DataSet targetDataSet = queryTargetDataSet(fitTargetIds, targetEntityNumber, targetQueryList);
        // A null or empty target query ends the rule before the check entity is queried.
        if (targetDataSet == null || targetDataSet.copy().isEmpty()){
            return;
        }
        
        // 查询业务单条件查询字段值
        List<String> checkQueryList = recordLists.stream().map(s -> (String) s.get("checkkey")).collect(Collectors.toList());
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
        Map<String, Object> checkMap = getQfilterByEntity(checkFilterRecord, checkEntityNumber);
        String datefield = (String) checkMap.get("datefield");
        // Unlike the single-target path, the check query is not restricted by target values;
        // matching happens only in the join.
        DataSet checkDataSet = queryCheckDataSet(matchRule, checkMap, checkEntityNumber, checkQueryList);
        if(checkDataSet != null && checkDataSet.hasNext()){
            // 将两个结果集join
            long beginTime = System.currentTimeMillis();
            logger.info("Join前时间：" + beginTime);
            // Join output holds target columns under destkey names plus checkId, checkBillno and
            // the date column.
            DataSet repeatDataSet = dealJoinDataSet(targetDataSet, checkDataSet, targetQueryList, checkQueryList, datefield);
            logger.info("Join后时间：" + (System.currentTimeMillis() - beginTime));

            if(targetEntityNumber.equals(checkEntityNumber)){
                // Rows where a bill joined to itself are dropped; the single-target path does the
                // same in its query filter instead.
                repeatDataSet = repeatDataSet.filter("targetId != checkId");
            }

            beginTime = System.currentTimeMillis();
            logger.info("判断是否为空前时间：" + beginTime);
            if(repeatDataSet != null && repeatDataSet.hasNext()){
                logger.info("判断是否为空后时间：" + (System.currentTimeMillis() - beginTime));

                Set<Long> writeBackId = new HashSet<>(16);

                // 将join后的结果集组装为疑似重复单
                beginTime = System.currentTimeMillis();
                logger.info("repeat保存开始：" + beginTime);
                // Joined rows keep target column names, so field labels are keyed by destkey here.
                recordRepeatDataSet(writeBackId,hasComfirmBillIds,suspectList,recordLists,repeatDataSet,log,suspectSet,targetEntityNumber, checkEntityNumber, datefield,"destkey");

                logger.info("repeat保存结束" + (System.currentTimeMillis() - beginTime));

                // 根据防重配置更新原单据
                writeBackTargetBillMessage(suspectSet, writeBackId, targetEntityNumber, "0");
            }
            logger.info("endTime：" + (System.currentTimeMillis() - beginTime));
        }
    }

    /**
     * Removes earlier suspect bills for these target ids under one setting only, so results from
     * other settings stay while this setting's results are rebuilt.
     */
    private void deleteSupectData(List<Long> billIds,Object pkValue) {
        QFilter repeatFilter = new QFilter("billid", "in", billIds);
        repeatFilter.and("suspectset","=",pkValue);
        DeleteServiceHelper.delete("fcs_suspectbill", repeatFilter.toArray());
    }

    /**
     * Queries the matched target fields plus targetId, targetBillno and the creator under the
     * alias checkCreator, which the join path later stores as the suspect bill's creator.
     */
    private DataSet queryTargetDataSet(Set<Long> fitTargetIds, String targetEntity, List<String> targetQueryList) {
        QFilter targetFilter = new QFilter("id", "in", fitTargetIds);

        logger.info("targetFilter目标单查询条件：" + targetFilter);

        return QueryServiceHelper.queryDataSet("targetDataSet", targetEntity, TmcBusinessBaseHelper.listToString(targetQueryList) + ",id as targetId,billno as targetBillno,creator as checkCreator", targetFilter.toArray(), null);
    }

    /**
     * Builds the multi-target check query: the rule's check filter plus the date column, with id
     * and bill number aliased as checkId and checkBillno. Returns null when the advanced
     * expression rejects every row.
     */
    private DataSet queryCheckDataSet(DynamicObject matchRule, Map<String, Object> checkMap, String checkEntityNumber, List<String> checkQueryList) {
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
        QFilter checkFilter = (QFilter) checkMap.get("qfilter");

        List<String> queryList = new ArrayList<>(checkQueryList.size());
        queryList.addAll(checkQueryList);
        String datefield = (String) checkMap.get("datefield");
        if (datefield != null && !checkQueryList.contains(datefield)) {
            queryList.add(datefield);
        }

        logger.info("checkFilter业务单查询条件：" + checkFilter);

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(checkEntityNumber);
        // Basedata entities get id as checkBillno, matching the choice made in queryRepeatDataSet.
        String queryFiled = ",id as checkId,billno as checkBillno";
        if(mainType instanceof BasedataEntityType){
            queryFiled = ",id as checkId,id as checkBillno";
        }
        DataSet checkDataSet = QueryServiceHelper.queryDataSet("checkDataSet",checkEntityNumber,TmcBusinessBaseHelper.listToString(queryList) + queryFiled,checkFilter.toArray(),null);

        // 判断是否需要根据过滤表达式过滤业务单据
        if(!"".equals(checkMap.get("expression"))){
            logger.info("高级过滤：" + checkMap.get("expression"));
            List<Long> checkIdLists = new ArrayList<>(16);
            for(Row rows: checkDataSet.copy()){
                checkIdLists.add(rows.getLong("checkId"));
            }
            Set<Long> fitCheckIds = getFitBillIds(checkFilterRecord, checkEntityNumber, checkIdLists);
            if (EmptyUtil.isEmpty(fitCheckIds)) {
                return null;
            }else {
                checkDataSet = checkDataSet.filter("checkId in (" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(fitCheckIds)) + ")");
            }
        }

        return checkDataSet;
    }

    /**
     * Joins target and check rows on field pairs taken by the same index from both lists, so both
     * lists must be equal in length and order.
     */
    private DataSet dealJoinDataSet(DataSet targetDataSet, DataSet checkDataSet, List<String> targetQueryList, List<String> checkQueryList,
                                    String datefield){
        JoinDataSet joinDataSet = targetDataSet.join(checkDataSet);

        for (int i = 0;i < targetQueryList.size();i++){
            logger.info(targetQueryList.get(i) + "============" + checkQueryList.get(i));
            // Each on call adds one key pair; rows join only when every pair is equal.
            joinDataSet.on(targetQueryList.get(i), checkQueryList.get(i));
        }

        // Target-side output keeps the matched fields under their target names plus ids, bill
        // number and creator.
        List<String> selectTargetList = new ArrayList<>(16);
        selectTargetList.addAll(targetQueryList);
        selectTargetList.add("targetId");
        selectTargetList.add("targetBillno");
        selectTargetList.add("checkCreator");

        // Check-side output adds only the check id, bill number and, when set, the date column.
        List<String> selectCheckList = new ArrayList<>(16);
        selectCheckList.add("checkId");
        selectCheckList.add("checkBillno");
        if (datefield != null) {
            selectCheckList.add(datefield);
        }

        return joinDataSet.select(selectTargetList.toArray(new String[0]), selectCheckList.toArray(new String[0])).finish();
    }

    /**
     * Groups repeat rows into suspect bills keyed by target id plus the target-side description,
     * adding one entry per matching check record, then appends the bills to suspectList for the
     * caller to save. Also records each matched target id in writeBackId for the status
     * write-back.
     */
    private void recordRepeatDataSet(Set<Long> writeBackId,Set<Long> recordInfoIds,List<DynamicObject> suspectList,List<Map<String, Object>> recordLists,
                                   DataSet repeatDataSet,SuspectRepeatLog log,DynamicObject suspectSet

            ,String targetEntity,String checkEntityName,String datefield,String queruKey){

        // Both label maps are keyed by queruKey (checkkey or destkey, per the row's column names);
        // a rule with the same key twice makes Collectors.toMap throw an IllegalStateException.
        Map<String, String> targetFileldName = recordLists.stream().collect(
                Collectors.toMap(s -> (String) s.get(queruKey), s -> (String) (StringUtils.isEmpty((String) s.get("shortname")) ? s.get("destname") : s.get("shortname"))));
        // Check-side labels prefer shortname and fall back to checkname, the target side to
        // destname; the values read from the row are the same for both.
        Map<String, String> checkFileldName = recordLists.stream().collect(
                Collectors.toMap(s -> (String) s.get(queruKey), s -> (String) (StringUtils.isEmpty((String) s.get("shortname")) ? s.get("checkname") : s.get("shortname"))));

        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        long beginTime = System.currentTimeMillis();
        logger.info("循环处理开始时间：" + beginTime );

        for (Row row : repeatDataSet){
            Long targetId = row.getLong("targetId");
            String checkCreator = row.getString("checkCreator");
            String targetBillno = row.getString("targetBillno");

            // Every target id with at least one match is collected here, even when its suspect
            // bill already exists.
            writeBackId.add(targetId);

            String destDescribe =  dealDetailInfo(row, targetFileldName);
            String suspectDescribe =  dealDetailInfo(row, checkFileldName);

            // Rows of one target with the same matched values share a bill: target 101 matching
            // checks 201 and 202 on identical values gives one bill with two entries.
            String mapKey = targetId + "_" + destDescribe;
            DynamicObject mapValue = recordMap.getOrDefault(mapKey,null);

            DynamicObject suspectBill;
            if (mapValue != null){
                suspectBill = mapValue;
            }else {
                // Bill-level fields come from the first row of each group; later rows only add
                // entries.
                suspectBill = TmcDataServiceHelper.newDynamicObject("fcs_suspectbill");
                suspectBill.set("billid", targetId);
                suspectBill.set("billno", targetBillno);
                suspectBill.set("billentity", targetEntity);
                suspectBill.set("destdescribe", destDescribe);
                suspectBill.set("suspectset", suspectSet.getPkValue());
                suspectBill.set("ctrltype",suspectSet.getString("ctrltype"));
                suspectBill.set("creator",checkCreator);

                // Targets found by getRecordInfo are marked confirmed at creation, carrying over
                // an earlier confirmation made on their source bills.
                if (recordInfoIds.contains(targetId)) {
                    suspectBill.set("confirm", true);
                    suspectBill.set("uprecordconfirm", true);
                }
                // One log detail per new suspect bill, not per entry.
                setSuspectRepeatLogInfo(log,suspectSet,targetEntity,targetId,targetBillno);
            }

            // 构造重复明细数据
            DynamicObjectCollection suspectEntry = suspectBill.getDynamicObjectCollection("suspectentry");
            DynamicObject entry = suspectEntry.addNew();
            entry.set("suspectbillentity",checkEntityName);
            entry.set("suspectbillid", row.getLong("checkId"));
            entry.set("suspectbillno", row.get("checkBillno"));
            entry.set("suspectdescribe",suspectDescribe);

            if (datefield != null) {
                // Only set when the check filter holds a date-time field; the column was added to
                // the query for this.
                entry.set("suspectdate", row.getDate(datefield));
            }
            recordMap.put(mapKey,suspectBill);
        }
        logger.info("循环处理结束时间" + (System.currentTimeMillis() - beginTime));
        logger.info("重复数据量：" + recordMap.size());

        // recordMap is local, so the same target matched under another rule or setting produces a
        // separate bill.
        suspectList.addAll(recordMap.values());
    }

    /**
     * Maps the given target ids back to their source bills through payment-access records, then
     * returns the target ids whose source bill has a confirmed landing suspect bill, either as the
     * bill itself or as an entry inside another bill. Returns an empty set when no records link.
     */
    private Set<Long> getRecordInfo(List<Long> billIds) {
        // 取当前操作单号，根据支付申请单取存在的接口支付申请记录单
        QFilter recordFilter = new QFilter("destbillpkid","in" ,billIds);
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("fcs_payaccess_record", recordFilter.toArray());
        Set<Long> srcbillpkids = new HashSet<>(16);

        // Each pair is (source bill id, target bill id); one record links one source to one
        // target.
        List<Pair<Long, Long>> collectList = new ArrayList<>(10);

        if (!records.isEmpty()) {
            records.values().forEach(r ->
                    collectList.add(Pair.of(r.getLong("srcbillpkid"), r.getLong("destbillpkid")))
            );

            srcbillpkids = records.values().stream().map(o -> o.getLong("srcbillpkid")).collect(Collectors.toSet());
        }

        //取存在的接口支付申请记录单对应的下层明细单据(对应疑似重复为原单上的重复)

        Set<Long> confirmIds = new HashSet<>(16);
        // With no linked source bills both suspect queries are skipped and the empty set is
        // returned.
        if(srcbillpkids.size()>0) {
            QFilter qFilter = new QFilter("billid", "in", srcbillpkids);
            qFilter.and("confirm", "=", true);
            qFilter.and("ctrltype", "=", "landing");
            // First case: the source bill itself is the confirmed suspect bill.
            DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid", qFilter.toArray());
            DynamicObject[] bills = query.toArray(new DynamicObject[0]);

            if (EmptyUtil.isNoEmpty(bills)) {
                for (DynamicObject bill : bills) {
                    Long srcBillId = bill.getLong("billid");
                    // Every pair whose source equals the bill's billid contributes its target:
                    // pair (10, 20) with confirmed bill 10 adds 20.
                    collectList.forEach(c -> {
                        if (c.getLeft().equals(srcBillId)) {
                            confirmIds.add(c.getRight());
                        }
                    });
                }
            }

            //取存在的接口支付申请记录单对应的平铺数据单据(对应疑似重复为疑似重复中重复)
            QFilter entryFilter = new QFilter("suspectentry.suspectbillid", "in", srcbillpkids);
            // Second case: the source bill appears as an entry of a confirmed landing suspect
            // bill.
            entryFilter.and("confirm", "=", true);
            entryFilter.and("ctrltype", "=", "landing");

            // The entry id is aliased suspectbillid so each result row reads it by that name.
            DynamicObjectCollection fcsSuspectbills = QueryServiceHelper.query("fcs_suspectbill","id,billid,suspectentry.suspectbillid suspectbillid",entryFilter.toArray());

            if (EmptyUtil.isNoEmpty(fcsSuspectbills)) {
                for (DynamicObject bill : fcsSuspectbills) {
                    Long srcBillId = bill.getLong("suspectbillid");
                    collectList.forEach(c -> {
                        if (c.getLeft().equals(srcBillId)) {
                            confirmIds.add(c.getRight());
                        }
                    });
                }
            }
        }

        return confirmIds;
    }

    /**
     * Builds the description text, one line per field: label, a colon, the row's value, a
     * semicolon and CRLF.
     */
    private String dealDetailInfo(Row row, Map<String, String> fileldName) {
        StringBuilder builder = new StringBuilder();


        // The map comes from Collectors.toMap, a HashMap, so line order follows its iteration
        // order, not the rule's order.
        for (Map.Entry<String, String> field : fileldName.entrySet()) {

            Object value = row.get(field.getKey());

            builder.append(field.getValue());
            builder.append("：");
            // A null value is appended as the text "null".
            builder.append(value);
            builder.append(";");
            builder.append("\r\n");
        }
        return builder.toString();
    }

    /**
     * Parses a rule's JSON condition into a QFilter, the first date-time field it filters on and
     * its advanced expression. An empty record yields the always-true filter "1 = 1", no date
     * field and an empty expression, so the advanced pass is skipped.
     */
    private Map<String, Object> getQfilterByEntity(String record, String entityName) {
        Map<String,Object> returnMap = new HashMap<>(16);

        QFilter qFilter = null;
        String expression = "";

        if (EmptyUtil.isNoEmpty(record)) {
            CRCondition targetCondition = SerializationUtils.fromJsonString(record, CRCondition.class);
            FilterCondition filterCondition = targetCondition.getFilterCondition();

            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            List<String> filterNameList = filterRow.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList());
            // Stops at the first field whose property is a DateTimeProp; later date fields are
            // ignored.
            for(String filterName : filterNameList){
                DynamicProperty property = mainType.getProperty(filterName);
                if(property instanceof DateTimeProp){
                    returnMap.put("datefield",filterName);
                    break;
                }
            }

            // FilterBuilder turns the condition's rows into a QFilter against this entity's
            // metadata.
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            qFilter = filterBuilder.getQFilter();

            expression = targetCondition.getExpression();
        }

        // A missing filter is replaced by "1 = 1" so callers can always chain and() onto it.
        returnMap.put("qfilter", qFilter != null ? qFilter : QFilter.of("1 = 1"));
        returnMap.put("expression",expression);

        return returnMap;
    }

    /**
     * Returns the subset of billIds that satisfy a JSON condition; a blank condition returns all
     * ids, with duplicates removed by the set.
     */
    private Set<Long> getFitBillIds(String filter, String entity, List<Long> billIds) {
        Set<Long> fitTargetIds;
        // 跟据条件取目标原单符合条件id
        if (StringUtils.isNotBlank(filter)) {
            logger.info("处理前idSize()：" + billIds.size());
            CRCondition targetCondition = SerializationUtils.fromJsonString(filter, CRCondition.class);
            ConditionFactory factory = new ConditionFactory();
            factory.init(targetCondition, entity);
            // ConditionFactory evaluates the condition against the entity for the given id set and
            // returns the ids that pass.
            fitTargetIds = factory.runCondition(new HashSet<>(billIds));
            logger.info("处理后idSize()：" + fitTargetIds.size());
        } else {
            fitTargetIds = new HashSet<>(billIds);
        }
        return fitTargetIds;
    }

    /**
     * Writes the check status into the configured sign field and the setting's fail message into
     * the configured message field of each target bill; each step runs only when its field is
     * configured.
     */
    private void writeBackTargetBillMessage(DynamicObject suspectSet, Set<Long> writeBackId,
            String targetEntity, String checkStatus) {
        String checkSignField = suspectSet.getString("checksignfield");
        String messageField = suspectSet.getString("messagefield");
        String failMessage = suspectSet.getString("failmessage");

        // 更新当前单据状态
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // The entity alias is its main table name, which updateSourceBillField combines with the
        // field's table group.
        String mainTable = mainType.getAlias();
        Map<String, IDataEntityProperty> fields = mainType.getFields();

        String dbRouteKey = mainType.getDBRouteKey();

        if(EmptyUtil.isNoEmpty(checkSignField)){
            // The configured name must be a key of getFields(); the field's alias is the column
            // name used in the SQL.
            String tableGroup = fields.get(checkSignField).getTableGroup();
            checkSignField = fields.get(checkSignField).getAlias();

            // In the generation flow the status written is "0"; updateSuspectRepeatInfo passes its
            // confirmation status instead.
            updateSourceBillField(dbRouteKey, mainTable, tableGroup, checkSignField, checkStatus, writeBackId);
        }

        if(EmptyUtil.isNoEmpty(messageField)){
            String tableGroup = fields.get(messageField).getTableGroup();

            messageField = fields.get(messageField).getAlias();

            updateSourceBillField(dbRouteKey, mainTable, tableGroup, messageField, failMessage, writeBackId);
        }
    }

    /**
     * Runs one parameterised UPDATE on the entity's database route, setting the column to value
     * for every id in writeBackId.
     */
    private void updateSourceBillField(String dbRouteKey, String mainTable, String tableGroup, String field,
                                       String value, Set<Long> writeBackId){
        // A field in a table group lives in a side table: main table T with group A gives T_A,
        // while a null group uses T itself.
        String table = tableGroup != null ? mainTable + "_" + tableGroup : mainTable;
        DBRoute dbroute = new DBRoute(dbRouteKey);
        String updateSql = "update " + table + " set " + field + " = ? where fid in (" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(writeBackId)) + ")";
        DB.execute(dbroute, updateSql,new Object[] {value});
    }

    /**
     * Sets confirmation on suspect bills by id and writes the resulting status back to target
     * bills, grouped by entity number in confirmBillls. Status "1" stores the current user and
     * time; any other value clears confirmer to 0 and date to null.
     */
    public void updateSuspectRepeatInfo(List<Long> billIds, Map<String, Set<Long>> confirmBillls, String confirmStatu) {
        String updateSql = null;
        if (EmptyUtil.isNoEmpty(billIds)) {
            if ("1".equals(confirmStatu)) {
                long currUserId = RequestContext.get().getCurrUserId();
                updateSql="update t_fcs_suspectbill set fconfirm  = ?, fconfirmer = ?,fconfirmdate = ?  where fid in ("
                        + TmcBusinessBaseHelper.idListToString(billIds) + ")";
                // Confirmer and date come from the request context and the server clock at this
                // call.
                DB.execute(DBRoute.of("tmc"), updateSql, confirmStatu,currUserId,new Date());
            } else {
            	updateSql="update t_fcs_suspectbill set fconfirm  = ?, fconfirmer = 0,fconfirmdate = null where fid in ("
                        + TmcBusinessBaseHelper.idListToString(billIds) + ")";
                DB.execute(DBRoute.of("tmc"), updateSql, confirmStatu);
            }
        }
        
        // Runs even when billIds is empty, so write-back can happen without changing any suspect
        // bill.
        for (Map.Entry<String, Set<Long>> entry : confirmBillls.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> confirmBilllIds = entry.getValue();

            QFilter qFilter = new QFilter("destentity.number", "=", entityNumber);
            qFilter.and("enable", "=", "1");
            Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache("fcs_suspectset",
                    "checksignfield,messagefield,failmessage", qFilter.toArray());

            // Takes the first enabled setting for the entity that has a sign or message field;
            // with several, the choice follows the map's iteration order.
            DynamicObject suspectSet = suspectSets.values().stream().filter(s -> (EmptyUtil.isNoEmpty(s.getString("checksignfield")) ||
                    EmptyUtil.isNoEmpty(s.getString("messagefield")))).collect(Collectors.toList()).stream().findFirst().
                    orElse(null);
            if(suspectSet != null){
                if("1".equals(confirmStatu)){
                    // On confirmation the localized text replaces the fail message on the loaded
                    // setting object for this write-back; this method does not save the setting.
                    suspectSet.set("failmessage", ResManager.loadKDString("已落地确认，非重复业务。","SuspectRepeatServiceImpl_1","tmc-fcs-service"));
                }
                // Writes confirmStatu into the sign field, so "1" marks the target bills
                // confirmed.
                writeBackTargetBillMessage(suspectSet,confirmBilllIds,entityNumber,confirmStatu);
            }
        }
    }

    /**
     * Starts a log of type "suspect" for one setting, stamped with the setting id, the current
     * time and the request's trace id.
     */
    private SuspectRepeatLog createRepeatLog(DynamicObject suspectSet) {
        SuspectRepeatLog ctrlLog = new SuspectRepeatLog();
        ctrlLog.setLogType("suspect");
        ctrlLog.setRepeatSet((Long) suspectSet.getPkValue());
        ctrlLog.setTime(System.currentTimeMillis());
        ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
        return ctrlLog;
    }

    private void setSuspectRepeatLogCostTime(SuspectRepeatLog log, long time) {
        // Converts the nanoTime difference to whole milliseconds by integer division: 2,500,000 ns
        // gives 2 ms.
        long costMs = (System.nanoTime() - time) / 1000 / 1000;
        log.setCostTime(costMs);
    }

    /**
     * Adds one detail (entity, id, bill number) for a newly created suspect bill, creating the
     * detail list on first use.
     */
    private void setSuspectRepeatLogInfo(SuspectRepeatLog log, DynamicObject suspectSet, String targetEntity, Long targetId, String targetBillno) {
        List<SuspectRepeatDetail> detailsList = log.getDetailList();
        if (EmptyUtil.isEmpty(detailsList)) {
            detailsList = new ArrayList<>(16);
            log.setDetailList(detailsList);
        }

        // The exception text is set to the setting's fail message for each matched bill; a later
        // failure in suspectRepeatGen overwrites it with the stack trace.
        log.setException(suspectSet.getString("failmessage"));
        SuspectRepeatDetail detail = new SuspectRepeatDetail();
        detail.setDestBillType(targetEntity);
        detail.setDestBillId(targetId);
        detail.setDestNumber(targetBillno);
        detailsList.add(detail);
    }
}
