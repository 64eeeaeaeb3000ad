/*
 * Screens bills for business-purpose risk by sending text pairs to TextSimilarityService and
 * turning flagged bills into RiskItemResult entries. The scope of the first config picks one of
 * two paths. In the content path, each bill's description is compared with the main business of
 * its counterparty company, and low similarity is flagged. In the other path, each config filters
 * bills, keeps those whose opposing account is in bd_accountbanks and groups them by account. Each
 * group is compared with check objects sharing that account, and a bill is flagged when its
 * company's business is close to a check object company's business. A bill flagged under one
 * config is removed from the shared id set and skipped by later configs.
 */
package kd.tmc.fcs.mservice.similarity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.tmc.fcs.common.enums.RiskCheckScopeEnum;
import kd.tmc.fcs.common.enums.ScreenItemEnum;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.RiskItemResult;

/**
 * 风险筛查 业务诊断
 * 诊断逻辑：
 * 账号和公司是集团内单据（标准账户）
 * <p>
 * 1、翻译描述诊断逻辑
 * 1.1、诊断描述
 * 1.1.1、描述筛查范围，将描述与交易对手公司的主营业务进行比对
 * <p>
 * 2、相似公司诊断逻辑
 * 2.1、诊断交易对手公司
 *
 */
public class BusinessDiagnosisService {

    private static final Log logger = LogFactory.getLog(BusinessDiagnosisService.class);

    /**
     * Used twice: as the slice size for description requests sent to descRequest, and as the
     * number of distinct check-object companies gathered before diagnosisSimilar calls
     * requestSimilarity.
     */
    private static final int BATCH_REQUEST = 50;
    /**
     * Number of qualifying rows buffered before a batch is diagnosed; in the grouped path it
     * counts rows across all account groups, not groups.
     */
    private static final int QUERY_BATCH_SIZE = 5000;

    /**
     * 批量业务用途诊断，并发起调用大数据计算
     *
     * @param orgBillIds 待诊断单据id
     */
    public List<RiskItemResult> diagnosis(List<Long> orgBillIds, DynamicObject riskItemConfig) {
        // Duplicate ids collapse here, so batchSize counts distinct bills; the set is also shared
        // across configs, since flagged bills are removed from it and each config starts from what
        // remains.
        Set<Long> billIdList = new HashSet<>(orgBillIds);
        int batchSize = billIdList.size();
        long diaStartTime = System.currentTimeMillis();

        String diaItemName = ScreenItemEnum.getName(riskItemConfig.getString("screenitem"));
        logger.info("筛查项详情【{}】批次开启【{}】", diaItemName, batchSize);

        // 转换结果返回
        List<DiagnosisResult> resultList = new ArrayList<>(10);

        List<BillTextDiagConfig> configList = BillTextDiagConfig.loadFromDynamicObject(riskItemConfig);

        // Only the first config's scope selects the path, so configList must hold at least one
        // entry; in content mode the other configs are ignored and billIdList is never reduced.
        if (RiskCheckScopeEnum.CONTENT.getValue().equals(configList.get(0).getScope())) {
            // 只根据内容校验
            resultList.addAll(diagnosisDesc(billIdList, configList.get(0)));

        } else {
            ConditionFactory factory = new ConditionFactory();

            for (BillTextDiagConfig config : configList) {
                long startTime = System.currentTimeMillis();
                // Copies the current billIdList rather than orgBillIds, so bills flagged by an
                // earlier config are not screened again; with no filter condition this copy is
                // used unchanged.
                Set<Long> matchIds = new HashSet<>(billIdList);
                // 1、过滤条件
                if (EmptyUtil.isNotBlank(config.getFilterCondition())) {
                    CRCondition conditionObj = SerializationUtils.fromJsonString(config.getFilterCondition(),
                            CRCondition.class);
                    // The factory is shared across configs and re-initialised with each condition
                    // before runCondition, which receives its own copy so billIdList is left
                    // untouched.
                    factory.init(conditionObj, config.getBillNumber());
                    matchIds = factory.runCondition(new HashSet<>(billIdList));
                }
                if (EmptyUtil.isEmpty(matchIds)) {
                    logger.info("本单据不符合过滤条件，花费（ms）:{}", System.currentTimeMillis() - startTime);
                    continue;
                }
                // 2、过滤集团外单据
                matchIds = filterInGroup(matchIds, config.getBillNumber(), config.getBillOpBankNumField());
                // filterInGroup keeps only bills whose opposing account number exists in
                // bd_accountbanks and drops bills with a blank account, so an empty set here skips
                // this config.
                if (EmptyUtil.isEmpty(matchIds)) {
                    logger.info("本单据都是集团外单据，花费（ms）:{}", System.currentTimeMillis() - startTime);
                    continue;
                }

                // Stays null when no object scope is set, and diagnosisOrgBusiness then selects
                // check objects by account alone; the scope is built against the check entity's
                // metadata, not the bill entity's.
                QFilter objectFilter = null;
                if (EmptyUtil.isNotBlank(config.getObjectScope())) {
                    CRCondition conditionObj = SerializationUtils.fromJsonString(config.getObjectScope(),
                            CRCondition.class);
                    FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(config.getCheckNumber()),
                            conditionObj.getFilterCondition());
                    fb.buildFilter();
                    objectFilter = fb.getQFilter();
                }

                // The account and company values feed the grouping below; the account field is
                // also passed as the query's order column.
                String selectProp = "id,billno," + config.getBillCompanyField() + "," + config.getBillAcctField();

                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        "queryDiagBusiness",
                        config.getBillNumber(),
                        selectProp,
                        new QFilter("id", "in", matchIds).toArray(),
                        config.getBillAcctField())) {

                    // Maps an account value to its bills, each stored as (bill id, [billno,
                    // company]); diagnosisSimilar and requestSimilarity read this layout as
                    // item2[0] and item2[1].
                    Map<Long, List<Tuple<Long, String[]>>> orgBillMap = new HashMap<>(16);

                    // 按「待筛查对象的内部组织」分组 调接口
                    int size = 0;
                    for (Row row : dataSet) {
                        Long billCom = row.getLong(config.getBillAcctField());
                        String billCompany = row.getString(config.getBillCompanyField());
                        // Rows lacking an account or a company are skipped without being counted,
                        // so they can neither be flagged nor trigger a flush.
                        if (EmptyUtil.isEmpty(billCom) || EmptyUtil.isBlank(billCompany)) {
                            continue;
                        }
                        size++;
                        List<Tuple<Long, String[]>> bills = orgBillMap.computeIfAbsent(billCom, t -> new ArrayList<>(10));
                        bills.add(Tuple.create(row.getLong("id"), new String[]{row.getString("billno"), billCompany}));

                        // Counting rows, not groups, means one account's bills can be split across
                        // two flushes, and each part queries its check objects separately; for
                        // example 5003 rows give a call with 5000 rows and a remainder call with
                        // 3.
                        if (size >= QUERY_BATCH_SIZE) {
                            List<DiagnosisResult> checkResults = diagnosisOrgBusiness(orgBillMap, config, objectFilter);
                            if (EmptyUtil.isNoEmpty(checkResults)) {
                                resultList.addAll(checkResults);
                                // 移除筛查不通过的
								Set<Long> errorBillIds = checkResults.stream()
										.map(DiagnosisResult::getBillId)
										.collect(Collectors.toSet());
								// Removal only affects the configs that follow, because the
								// current dataset was already queried from matchIds.
								billIdList.removeAll(errorBillIds);
                            }
                            size = 0;
                            orgBillMap.clear();
                        }
                    }
                    // 处理小于批量的数据
                    if (!orgBillMap.isEmpty()) {
                        // Handles the rows left after the last full batch of 5000, and drops the
                        // bills it flags from billIdList as the full batches do.
                        List<DiagnosisResult> checkResults = diagnosisOrgBusiness(orgBillMap, config, objectFilter);
                        resultList.addAll(checkResults);
                        billIdList.removeAll(checkResults.stream().map(DiagnosisResult::getBillId).collect(Collectors.toSet()));
                    }
                }
            }
        }

        logger.info("筛查项详情【{}】批次结束【{}】，花费(ms)【{}】",
                diaItemName,
                batchSize,
                System.currentTimeMillis() - diaStartTime);
        // Every collected DiagnosisResult becomes one RiskItemResult; in the content path
        // toDigContentResult sets no bill number, so billNo is whatever the result holds by
        // default.
        return resultList.stream().map(t -> toErrorResult(riskItemConfig, t)).collect(Collectors.toList());
    }

    // 待筛查单据按「待筛查对象内部组织」分组，逐组查询集团内筛查对象并计算相似度
    private List<DiagnosisResult> diagnosisOrgBusiness(Map<Long, List<Tuple<Long, String[]>>> orgBillMap,
                                                       BillTextDiagConfig config, QFilter objectFilter) {
        // Results of all account groups accumulate here; a group adds nothing when it has no check
        // objects, or none left after the bd_accountbanks check.
        List<DiagnosisResult> results = new ArrayList<>(10);
        // 按组织分组处理
        for (Map.Entry<Long, List<Tuple<Long, String[]>>> entry : orgBillMap.entrySet()) {
            // 查询待筛查对象，要求属于集团内
            List<QFilter> filterList = new ArrayList<>(10);
            // Check objects are chosen by holding the same account value as this group's bills,
            // combined with the optional object scope.
            filterList.add(new QFilter(config.getCheckAcctField(), "=", entry.getKey()));
            if (null != objectFilter) {
                filterList.add(objectFilter);
            }
            // Primary keys are converted to Long through their string form, to match the Long ids
            // used by the following queries.
            Set<Long> checkIds = QueryServiceHelper.queryPrimaryKeys(config.getCheckNumber(),
                    filterList.toArray(new QFilter[]{}), null, -1)
                    .stream()
                    .map(t -> Long.parseLong(t.toString()))
                    .collect(Collectors.toSet());

            if (EmptyUtil.isEmpty(checkIds)) {
                continue;
            }

            // Check objects pass the same bd_accountbanks test as the bills, using the check
            // entity's own opposing-account field.
            checkIds = filterInGroup(checkIds, config.getCheckNumber(), config.getCheckOpBankNumField());
            if (EmptyUtil.isEmpty(checkIds)) {
                continue;
            }

            logger.info("单据组织【{}】检查集团内业务筛查对象大小【{}】", entry.getKey(), checkIds.size());

            // 计算所有相似度
            results.addAll(diagnosisSimilar(entry.getValue(), checkIds, config));
        }
        return results;
    }

    private RiskItemResult toErrorResult(DynamicObject riskItemConfig, DiagnosisResult result) {
        RiskItemResult errorResult = new RiskItemResult();
        // The data type comes from the risk item's appbill number, so all results of one diagnosis
        // call share it whatever config produced them.
        String number = riskItemConfig.getDynamicObject("appbill").getString("number");
        errorResult.setDataType(number);
        errorResult.setBillId(result.getBillId());
        errorResult.setBillNo(result.getBillNumber());
        errorResult.setErrorDescDetail(result.getErrorDetail());
        return errorResult;
    }

    // 翻译诊断
    public List<DiagnosisResult> diagnosisDesc(Set<Long> billIdList, BillTextDiagConfig config) {
        // Reads all bills in one query, skips those missing a description, company or opposing
        // account, and passes the rest to batchDiagnosisDesc in chunks of up to 5000.
        List<DiagnosisResult> results = new ArrayList<>(10);

        String billDescField = config.getBillDescField();
        String billCompanyField = config.getBillCompanyField();
        String billOpBankNumField = config.getBillOpBankNumField();
        String billProp = "id," + billDescField + "," + billCompanyField + "," + billOpBankNumField;
        try (DataSet billSet = QueryServiceHelper.queryDataSet(
                "diagnosisDesc", config.getBillNumber(),
                billProp,
                new QFilter[]{new QFilter("id", "in", billIdList)},
                null)) {
            Map<Long, String[]> billBatchMap = new HashMap<>(16);

            for (Row row : billSet) {
                if (EmptyUtil.isBlank(row.getString(billDescField))
                        || EmptyUtil.isBlank(row.getString(billCompanyField))
                        || EmptyUtil.isBlank(row.getString(billOpBankNumField))) {
                    continue;
                }
                // 定义数组 0-desc 1-companyId 2-opbankNum
                billBatchMap.put(row.getLong("id"),
                        new String[]{row.getString(billDescField), row.getString(billCompanyField), row.getString(billOpBankNumField)});
                // Counts bills kept in the map, so with 12000 qualifying bills the calls get 5000,
                // 5000 and then 2000 at the end.
                if (billBatchMap.size() >= QUERY_BATCH_SIZE) {
                    // 大于某批，进行调用
                    results.addAll(batchDiagnosisDesc(billBatchMap, config));
                    billBatchMap.clear();
                }
            }

            if (!billBatchMap.isEmpty()) {
                results.addAll(batchDiagnosisDesc(billBatchMap, config));
            }
        }
        return results;
    }

    private List<DiagnosisResult> batchDiagnosisDesc(Map<Long, String[]> billBatchMap, BillTextDiagConfig config) {
        // 剔除集团内账号
        billBatchMap = filterInnerBankNum(billBatchMap.entrySet(), t -> t.getValue()[2]).stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Bills whose opposing account number RiskServiceHelper reports as an in-group account
        // were just removed; if none remain, no company query or similarity request is made.
        if (!billBatchMap.isEmpty()) {
            Set<String> companyIds = billBatchMap.values().stream()
                    .map(strings -> strings[1])
                    .collect(Collectors.toSet());

            // 获取公司的事由
            String companyField = config.getCompanyField();
            String businessField = config.getCompanyBusinessField();
            String selectFields = companyField + "," + businessField;
            // Maps company field value to main business; companies with empty business are left
            // out and duplicate rows keep the first, so lookups for such companies return null.
            Map<Object, String> comMap = QueryServiceHelper.query(config.getCompanyNumber(), selectFields,
                            new QFilter(companyField, "in", companyIds).toArray())
                    .stream()
                    .filter(t -> EmptyUtil.isNoEmpty(t.get(businessField)))
                    .collect(Collectors.toMap(t -> t.get(companyField), t -> t.getString(businessField), (p, q) -> p));

            // A request is built per bill with its id as a string; a null or blank business or
            // description drops it, so those bills cannot be flagged in this path.
            List<SimilarityRequest> requests = billBatchMap.entrySet().stream()
                    .map(t -> new SimilarityRequest(t.getKey().toString(), t.getValue()[0], comMap.get(t.getValue()[1])))
                    .filter(t -> EmptyUtil.isNotBlank(t.getDesc()) && EmptyUtil.isNotBlank(t.getBusiness()))
                    .collect(Collectors.toList());

            return requestSimDesc(requests, config);
        }
        return Collections.emptyList();
    }

    /**
     * Generic so it can filter map entries; opFun extracts the account number, and items whose
     * number is returned by getAccountNumberByFilter are removed, the opposite of what
     * filterInGroup keeps.
     */
    private <T> Collection<T> filterInnerBankNum(Collection<T> list, Function<T, String> opFun) {
        // 剔除集团内账号的数据
        Set<String> opNums = list.stream()
                .map(opFun)
                .collect(Collectors.toSet());
        QFilter accountFilter = new QFilter("bankaccountnumber", "in", opNums);
        Set<String> inBanks = RiskServiceHelper.getAccountNumberByFilter(accountFilter.toArray());
        return list.stream().filter(t -> !inBanks.contains(opFun.apply(t))).collect(Collectors.toList());
    }

    private List<DiagnosisResult> requestSimDesc(List<SimilarityRequest> requests,
                                                 BillTextDiagConfig config) {
        // Lookup by bill id string that joins each response back to its description and business;
        // duplicate ids keep the first request.
        Map<String, SimilarityRequest> requestMap = requests.stream()
                .collect(Collectors.toMap(SimilarityRequest::getId, Function.identity(), (p, q) -> p));
        // Requests go to descRequest in slices of 50, and a bill is reported only when its
        // similarity is at least 0 and below the threshold. For example, with threshold 0.6, a
        // score of 0.3 is flagged, while 0.6 and -1 are not.
        return Lists.partition(requests, BATCH_REQUEST)
                .stream()
                .flatMap(p -> TextSimilarityService.descRequest(p).entrySet().stream()
                        .map(t -> toDigContentResult(t.getKey(), t.getValue().getSimilarity(), requestMap.get(t.getKey())))
                        .filter(t -> t.getSimilarity() >= 0d && t.getSimilarity() < config.getThreshold())
                )
                .collect(Collectors.toList());
    }

    private DiagnosisResult toDigContentResult(String id, Double similarity, SimilarityRequest request) {
        DiagnosisResult result = new DiagnosisResult();
        result.setBillId(Long.parseLong(id));
        result.setDesc(request.getDesc());
        result.setBusiness(request.getBusiness());
        result.setSimilarity(similarity);
        // The first placeholder takes the counterparty's business and the second takes the bill
        // description; the resource key selects the localized text.
        result.setErrorDetail(String.format(ResManager.loadKDString(
                "通过大数据分析，交易对手的主营业务是“%1$s”，但当前交易的业务事由是“%2$s”，与交易对手的主营业务不相符，存在业务风险。",
                "BusinessDiagnosisService_0", "tmc-fcs-mservice"),
                request.getBusiness(), request.getDesc()));
        return result;
    }

    /**
     * 筛查相似度
     * 诊断规则 待筛查对象 相同客商账户
     *
     * @param checkIdList 筛查对象
     */
    public List<DiagnosisResult> diagnosisSimilar(List<Tuple<Long, String[]>> billList, Collection<Long> checkIdList,
                                                  BillTextDiagConfig config) {
        // Check objects are read in batches of up to 50 distinct companies, and each batch is
        // scored against the current billList. Flagged bills leave billList so later batches
        // cannot report them again.
        List<DiagnosisResult> resultList = new ArrayList<>(10);

        String checkCompanyField = config.getCheckCompanyField();
        Map<Long, Tuple<String, String>> checkMap = new HashMap<>(16);
        Set<String> companyIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "diagnosisSimilar",
                config.getCheckNumber(),
                "id,billno," + checkCompanyField,
                new QFilter("id", "in", checkIdList).toArray(),
                null)) {
            for (Row row : dataSet) {
                String checkCompany = row.getString(checkCompanyField);
                // Only the first check object of each company enters checkMap, because later rows
                // with a company already seen are skipped.
                if (EmptyUtil.isNotBlank(checkCompany) && !companyIds.contains(checkCompany)) {
                    // 查询相似度公司相同, 可提前剔除
                    if (!companyIds.contains("checkCompany")) {
                        companyIds.add(checkCompany);
                    }
                    checkMap.put(row.getLong("id"), Tuple.create(row.getString("billno"), checkCompany));
                }

                // Checked on every row, skipped ones included; clearing both collections
                // afterwards matters because requestSimilarity adds bill companies into
                // companyIds.
                if (companyIds.size() >= BATCH_REQUEST) {
                    List<DiagnosisResult> batchRes = requestSimilarity(billList, checkMap, companyIds, config);
                    companyIds.clear();
                    checkMap.clear();
                    if (!batchRes.isEmpty()) {
                        // Set去重
                        Set<Long> removeIds = batchRes.stream()
                                .map(DiagnosisResult::getBillId)
                                .collect(Collectors.toSet());
                        // Builds a new list instead of changing the caller's list, so only this
                        // method sees the reduced bill set.
                        billList = billList.stream()
                                .filter(t -> !removeIds.contains(t.item1))
                                .collect(Collectors.toList());
                        resultList.addAll(batchRes);
                        if (billList.isEmpty()) {
                            // Once every bill is flagged, the remaining check objects are not
                            // read.
                            break;
                        }
                    }
                }
            }
        }

        // Sends the last partial batch; if the loop broke early, checkMap was already cleared and
        // nothing is sent.
        if (!checkMap.isEmpty()) {
            List<DiagnosisResult> batchRes = requestSimilarity(billList, checkMap, companyIds, config);
            resultList.addAll(batchRes);
        }

        return resultList;
    }

    private List<DiagnosisResult> requestSimilarity(List<Tuple<Long, String[]>> billList,
                                                    Map<Long, Tuple<String, String>> checkMap,
                                                    Set<String> companyIds,
                                                    BillTextDiagConfig config) {
        List<DiagnosisResult> resultList = new ArrayList<>(10);
        String companyField = config.getCompanyField();
        String businessField = config.getCompanyBusinessField();

        // Bill companies are merged into companyIds so that one company query returns the business
        // of both the bills and the check objects.
        Set<String> billCompanyIds = billList.stream()
                .map(t -> t.item2[1])
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        companyIds.addAll(billCompanyIds);

        String selectFields = companyField + "," + businessField;
        // Same company-to-business lookup as in the description path: empty business omitted,
        // first row wins on duplicates.
        Map<Object, String> comMap = QueryServiceHelper.query(config.getCompanyNumber(), selectFields,
                        new QFilter(companyField, "in", companyIds).toArray())
                .stream()
                .filter(t -> EmptyUtil.isNoEmpty(t.get(businessField)))
                .collect(Collectors.toMap(t -> t.get(companyField), t -> t.getString(businessField), (p, q) -> p));

        // 过滤没事由的，计算请求数据
        checkMap = checkMap.entrySet().stream()
                .filter(t -> comMap.containsKey(t.getValue().item2))
                .collect(Collectors.toMap(t -> comMap.get(t.getValue().item2), Function.identity(), (p, q) -> p))
                .values()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (p, q) -> p));
        // The map built above keeps only check objects whose company has a business and collapses
        // them by business text, first wins. Each distinct business is therefore sent once; for
        // example, ids 11 and 12 both with business X leave one of them. If none remain, no
        // request is sent.
        if (checkMap.isEmpty()) {
            return resultList;
        }
        // Each request carries a check object id and its company's business, with a null
        // description because this path compares business with business.
        List<SimilarityRequest> requests = checkMap.entrySet().stream()
                .map(t -> new SimilarityRequest(t.getKey().toString(), null, comMap.get(t.getValue().item2)))
                .collect(Collectors.toList());
        Map<String, SimilarityRequest> requestMap = requests.stream()
                .collect(Collectors.toMap(SimilarityRequest::getId, Function.identity(), (p, q) -> p));

        // Bills are grouped by their company's business text, so bills of companies sharing a
        // business are scored with one call; bills whose company has no business are dropped.
        Map<String, List<Tuple<Long, String[]>>> billListMap = billList.stream()
                .filter(t -> comMap.containsKey(t.item2[1]))
                .collect(Collectors.groupingBy(t -> comMap.get(t.item2[1])));
        // 调接口（某批）
        for (Map.Entry<String, List<Tuple<Long, String[]>>> entry : billListMap.entrySet()) {
            // 按待筛查单据公司的主营业务请求相似度
            String billCompanyBuz = entry.getKey();
            // Only a score strictly above the threshold counts as similar, and only the first such
            // entry in the returned map's iteration order is used, so one check object is cited
            // per business group.
            Optional<Map.Entry<String, SimilarityResponse>> optional =
                    TextSimilarityService.businessRequest(billCompanyBuz, requests)
                            .entrySet()
                            .stream()
                            .filter(t -> t.getValue().getSimilarity() > config.getThreshold())
                            .findFirst();
            if (optional.isPresent()) {
                Map.Entry<String, SimilarityResponse> resEntry = optional.get();
                // 诊断相似成功
                Tuple<String, String> tuple = checkMap.get(Long.parseLong(resEntry.getKey()));
                SimilarityRequest request = requestMap.get(resEntry.getKey());
                // Every bill in the group is flagged with the same matched check object. For
                // example, bills A and B with business IT and a response {11: 0.85} at threshold
                // 0.8 yield two results citing check object 11 with its billno and business.
                List<DiagnosisResult> results = entry.getValue().stream()
                        .map(t -> toDiaBuzResult(t, billCompanyBuz, resEntry.getKey(), resEntry.getValue().getSimilarity(),
                                tuple.item1, request.getBusiness()))
                        .collect(Collectors.toList());
                results
                        .forEach(t -> logger.info("单据【{}】【{}】与筛查单据【{}】【{}】主营业务相似", config.getBillNumber(),
                                t.getBillNumber(), config.getCheckNumber(), t.getSimilarBillNumber()));
                resultList.addAll(results);
            }
        }
        return resultList;
    }

    private DiagnosisResult toDiaBuzResult(Tuple<Long, String[]> bill, String billBusiness,
                                           String id, Double similarity,
                                           String checkBillNumber, String simBusiness) {
        DiagnosisResult result = new DiagnosisResult();
        result.setBillId(bill.item1);
        result.setBillNumber(bill.item2[0]);
        result.setBusiness(billBusiness);
        result.setSimilarBillId(Long.parseLong(id));
        result.setSimilarBillNumber(checkBillNumber);
        result.setSimilarBusiness(simBusiness);
        result.setSimilarity(similarity);
        // The message has no placeholders; the compared businesses, the similar bill number and
        // the score are kept only in the result fields.
        result.setErrorDetail(ResManager.loadKDString(
                "通过大数据分析，该笔交易对手的主营业务与过往已发生交易的交易对手的主营业务相似，存在业务风险。",
                "BusinessDiagnosisService_1", "tmc-fcs-mservice"
        ));
        return result;
    }

    // 过滤账号属于集团内的单据
    private Set<Long> filterInGroup(Set<Long> list, String billNumber, String opBankField) {
        // Reads each id with the given opposing-account field, whose name differs between bill and
        // check entities.
        String accProp = "id," + opBankField;
        Set<String> allAcct = new HashSet<>(16);
        Map<Long, String> acctMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "filterInGroup",
                billNumber,
                accProp,
                new QFilter("id", "in", list).toArray(),
                null)) {
            for (Row row : dataSet) {
                String opBank = row.getString(opBankField);
                if (EmptyUtil.isNotBlank(opBank)) {
                    allAcct.add(opBank);
                    acctMap.put(row.getLong("id"), opBank);
                }
            }
        }
        // Ids with a blank account are never kept; returning here also avoids an account query
        // with nothing to look up.
        if (acctMap.isEmpty()) {
            return Collections.emptySet();
        }
        // 筛选集团内数据
        QFilter accountFilter = new QFilter("bankaccountnumber", "in", allAcct);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryAccountBank",
                "bd_accountbanks",
                "bankaccountnumber",
                accountFilter.toArray(),
                null)) {
            Set<String> accountSet = new HashSet<>(16);
            for (Row row : dataSet) {
                String bankNum = row.getString("bankaccountnumber");
                if (EmptyUtil.isNotBlank(bankNum)) {
                    accountSet.add(bankNum);
                }
            }
            // Keeps the ids whose account number appears in bd_accountbanks; several ids sharing
            // one account are all kept.
            return acctMap.entrySet().stream()
                    .filter(t -> accountSet.contains(t.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        }
    }
}
