/*
 * Flags bills whose parties are linked through a configured relationship entity, driven by the
 * filter entries of the item configuration. diagnosisSelf checks whether the two party values read
 * from one bill through the left and right check fields share a relationship group.
 * diagnosisRelation compares a bill's own party with the counterparties found on a chosen object
 * entity for the bill's source organisation. Both build the set of names grouped with the searched
 * name from '、'-joined relationship values, then either emit a RiskItemResult or, on a miss, call
 * the IRelationShipJob extension through doExtJob. Results of all filter entries go into one list,
 * so a bill can be reported once per matching entry.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipJob;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.RelationShipConfig;
import kd.tmc.fcs.common.dao.RelationShipInfo;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.RiskItemResult;

public class RelationShipService {
    private static final Log logger = LogFactory.getLog(RelationShipService.class);

    /**
     * Returns one result per source row whose right-hand value is a relationship partner of its
     * left-hand value. Each filter entry rebuilds its config with buildSelfParam and reruns the
     * source query over the whole billIdList.
     */
    public List<RiskItemResult> diagnosisSelf(List<Long> billIdList, DynamicObject itemConfig) {

        List<RiskItemResult> result = new ArrayList<>();

        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
        DynamicObjectCollection filterEntry = itemConfig.getDynamicObjectCollection("filterentry");
        for (DynamicObject one : filterEntry) {
            DynamicObjectCollection paramList = one.getDynamicObjectCollection("paramentry");

            RelationShipConfig paramConfig = RelationShipConfig.buildSelfParam(paramList);
            logger.info("diagnosisSelf-step-start:" + System.currentTimeMillis());
            // Only bills in billIdList are read, selecting the columns the config needs for the
            // self check; the DataSet is closed in the finally block even when a row throws.
            DataSet srcDs = QueryServiceHelper.queryDataSet("queryRelationSrcData", billNumber, paramConfig.getSelectForSelf(),
                    new QFilter[]{new QFilter("id", "in", billIdList)}, "");
            try {
                while (srcDs.hasNext()) {
                    Row row = srcDs.next();
                    String id = row.getString("id");
                    String searchA = row.getString(paramConfig.getOrgCheckLeft());
                    String searchB = row.getString(paramConfig.getOrgCheckRight());
                    logger.info("id:" + id + ">>diagnosisSelf-step2-querySrc:" + System.currentTimeMillis());
                    // When a reject field is configured, a bill whose account number already
                    // exists in bd_accountbanks is dropped before any relationship lookup, so it
                    // yields neither a result nor an extension call.
                    if (EmptyUtil.isNoEmpty(paramConfig.getAcctBankSelfReject())) {
                        String filterAcct = row.getString(paramConfig.getAcctBankSelfReject());
                        QFilter accountFilter = new QFilter("bankaccountnumber", "=", filterAcct);
                        //命中剔除条件,结束
                        if (QueryServiceHelper.exists("bd_accountbanks", accountFilter.toArray())) {
                            continue;
                        }
                    }
                    logger.info("id:" + id + ">>diagnosisSelf-step3-exist:" + System.currentTimeMillis());
                    // LIKE '%searchA%' also matches longer names, so the exact-membership test
                    // below filters groups. Example: values 'A、B、C' and 'AB、D' both match searchA
                    // 'A', but only the first splits into a set containing 'A', giving {A,B,C}.
                    DataSet ds = QueryServiceHelper.queryDataSet("queryRelation", paramConfig.getRelationShip(),
                            paramConfig.getRelationShipField(),
                            new QFilter[]{new QFilter(paramConfig.getRelationShipField(), "like", "%" + searchA + "%")}, "");
                    Set<String> relationSet = new HashSet<>();
                    try {
                        while (ds.hasNext()) {
                            Row oneShip = ds.next();
                            Set<String> temp = Arrays.stream(oneShip.getString(paramConfig.getRelationShipField()).split("、")).collect(Collectors.toSet());
                            if (temp.contains(searchA)) {
                                relationSet.addAll(temp);
                            }
                        }
                    } finally {
                        ds.close();
                    }
                    // Removing searchA keeps a bill from being flagged by its own name; continuing
                    // the example, {A,B,C} becomes {B,C}, and a searchB of 'C' produces a result.
                    relationSet.remove(searchA);
                    logger.info("id:" + id + ">>diagnosisSelf-step4-queryRelation:" + System.currentTimeMillis());
                    // A miss goes to doExtJob with the right-hand value, where an empty
                    // relationSet means no group paired searchA with another name.
                    if (relationSet.contains(searchB)) {
                        RiskItemResult riskItemResult = new RiskItemResult();
                        riskItemResult.setDataType(billNumber);
                        riskItemResult.setBillId(row.getLong("id"));
                        riskItemResult.setBillNo(row.getString("billno"));
                        riskItemResult.setErrorDescDetail(String.format(
                                ResManager.loadKDString("通过大数据分析，当前交易的收付款方存在关联关系:%1$s->%2$s。", "RelationShipService_0", "tmc-fcs-mservice", new Object[0]),
                                searchA, searchB));
                        result.add(riskItemResult);
                    } else {
                        // 扩展接口
                        doExtJob(searchA, searchB, relationSet);
                    }
                }
            } finally {
                srcDs.close();
            }
            logger.info("diagnosisSelf-step-end:" + System.currentTimeMillis());
        }
        return result;
    }

    /**
     * Reports, per bill, every counterparty found on the object entity for the bill's source
     * organisation that shares a relationship group with the bill's own party. Per filter entry,
     * candidate ids are narrowed by an optional serialized condition and then by the self-reject
     * account check before any per-bill object query runs.
     */
    public List<RiskItemResult> diagnosisRelation(List<Long> billIdList, DynamicObject itemConfig) {

        List<RiskItemResult> result = new ArrayList<>();

        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
        DynamicObjectCollection filterEntry = itemConfig.getDynamicObjectCollection("filterentry");
        // One ConditionFactory serves all entries and is re-initialised with each entry's
        // condition and billNumber before runCondition is called.
        ConditionFactory factory = new ConditionFactory();
        for (DynamicObject one : filterEntry) {
            // A fresh copy per entry, so one entry's condition does not shrink the ids the next
            // entry starts from.
            Set<Long> matchIds = new HashSet<>(billIdList);

            logger.info("diagnosisRelation-step-start:" + System.currentTimeMillis());
            String filterCondition = one.getString("flcondition_tag");
            if (EmptyUtil.isNoEmpty(filterCondition)) {
                CRCondition conditionObj = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
                factory.init(conditionObj, billNumber);
                matchIds = factory.runCondition(matchIds);
                // An entry whose condition leaves no ids is skipped without querying source data.
                if (EmptyUtil.isEmpty(matchIds)) {
                    continue;
                }
            }
            logger.info("diagnosisRelation-step-filter:" + System.currentTimeMillis());
            DynamicObjectCollection paramList = one.getDynamicObjectCollection("paramentry");

            RelationShipConfig paramConfig = RelationShipConfig.buildBothParam(paramList);

            DataSet srcDs = QueryServiceHelper.queryDataSet("queryRelationSrcData", billNumber, paramConfig.getSelectForBothSelf(),
                    new QFilter[]{new QFilter("id", "in", matchIds)}, "");

            // With a self-reject field, rows are grouped by account number so the existence check
            // below is one query over all numbers, not one per row; without it every row is a
            // candidate.
            boolean needRejSelf = EmptyUtil.isNoEmpty(paramConfig.getAcctBankSelfReject());
            List<RelationShipInfo> real = new ArrayList<>(10);
            Map<String, List<RelationShipInfo>> rej = new HashMap<>(16);

            try {
                while (srcDs.hasNext()) {
                    Row row = srcDs.next();
                    RelationShipInfo info = new RelationShipInfo();
                    info.setId(row.getLong("id"));
                    info.setBillNo(row.getString("billno"));
                    info.setSrcOrgId(row.getLong(paramConfig.getSrcOrg()));
                    info.setSrcRelation(row.getString(paramConfig.getOrgCheckLeft()));

                    if (needRejSelf) {
                        String acctBankLeftReject = row.getString(paramConfig.getAcctBankSelfReject());
                        List<RelationShipInfo> rejList = rej.get(acctBankLeftReject);
                        if (EmptyUtil.isEmpty(rejList)) {
                            rejList = new ArrayList<>(10);
                            rej.put(acctBankLeftReject, rejList);
                        }
                        rejList.add(info);
                    } else {
                        real.add(info);
                    }
                }
            } finally {
                srcDs.close();
            }
            logger.info("diagnosisRelation-step-querySrc:" + System.currentTimeMillis());
            // Groups whose account number comes back from getAccountNumberByFilter are dropped.
            // Example: rej {X:[b1], Y:[b2,b3]} with only X existing leaves real [b2,b3].
            if (needRejSelf) {
                QFilter accountRejectFilter = new QFilter("bankaccountnumber", "in", rej.keySet());
                Set<String> existABs = RiskServiceHelper.getAccountNumberByFilter(accountRejectFilter.toArray());
                for (Map.Entry<String, List<RelationShipInfo>> o : rej.entrySet()) {
                    if (!existABs.contains(o.getKey())) {
                        real.addAll(o.getValue());
                    }
                }
            }
            logger.info("diagnosisRelation-step-existSrc:" + System.currentTimeMillis() + "-size:" + real.size());

            String objBillNumber = one.getDynamicObject("flobject").getString("number");
            QFilter filte_object = null;
            // The object-scope filter is parsed and built only when a candidate remains; the same
            // QFilter is then reused for every candidate's object query.
            if (real.size() > 0) {
                String scope = one.getString("flobjscope_tag");
                CRCondition filterCondition_object = SerializationUtils.fromJsonString(scope, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(objBillNumber),
                        filterCondition_object.getFilterCondition(),
                        true);
                fb.buildFilter(true);
                filte_object = fb.getQFilter();
            }

            for (RelationShipInfo info : real) {
                Long id = info.getId();
                String searchA = info.getSrcRelation();
                logger.info("id:" + id + ">>diagnosisRelation-step1-start:" + System.currentTimeMillis());
                // Limits the object entity to rows whose organisation field equals the bill's
                // source organisation, plus the scope filter.
                DataSet objectDs = QueryServiceHelper.queryDataSet("queryRelationObjData", objBillNumber, paramConfig.getSelectForBothObj(),
                        new QFilter[]{new QFilter(paramConfig.getFilterOrg(), "=", info.getSrcOrgId()), filte_object}, "");

                Map<String, Set<String>> acctBank_Relation = new HashMap<>(16);
                Set<String> objSet = new HashSet<>(16);
                // With an object-side reject field, counterparties are grouped by account number
                // and only groups whose number is not found among existing accounts are kept, as
                // on the source side.
                Boolean isRejObj = EmptyUtil.isNoEmpty(paramConfig.getAcctBankObjReject());
                try {
                    while (objectDs.hasNext()) {
                        Row objRow = objectDs.next();
                        if (isRejObj) {
                            String acctBankRightReject = objRow.getString(paramConfig.getAcctBankObjReject());
                            Set<String> col = acctBank_Relation.get(acctBankRightReject);
                            if (EmptyUtil.isEmpty(col)) {
                                col = new HashSet<>();
                                acctBank_Relation.put(acctBankRightReject, col);
                            }
                            col.add(objRow.getString(paramConfig.getOrgCheckRight()));
                        } else {
                            objSet.add(objRow.getString(paramConfig.getOrgCheckRight()));
                        }
                    }
                } finally {
                    objectDs.close();
                }
                logger.info("id:" + id + ">>diagnosisRelation-step2-queryObj:" + System.currentTimeMillis() + "-acctBankRelationSize:" + acctBank_Relation.size());
                if (isRejObj) {
                    // With object-side rejection on and no object rows, the bill is skipped before
                    // the account query.
                    if (acctBank_Relation.size() == 0) {
                        continue;
                    }
                    QFilter accountRejectFilter = new QFilter("bankaccountnumber", "in", acctBank_Relation.keySet());
                    Set<String> existABs = RiskServiceHelper.getAccountNumberByFilter(accountRejectFilter.toArray());
                    for (Map.Entry<String, Set<String>> o : acctBank_Relation.entrySet()) {
                        if (!existABs.contains(o.getKey())) {
                            objSet.addAll(o.getValue());
                        }
                    }
                }
                // The bill's own party is dropped from the counterparties; a bill with none left
                // is skipped without reading the relationship entity or calling the extension.
                objSet.remove(searchA);
                logger.info("id:" + id + ">>diagnosisRelation-step3-exist:" + System.currentTimeMillis() + "-objSetSize:" + objSet.size());
                if (objSet.size() == 0) {
                    continue;
                }
                // Builds the relationship set as in diagnosisSelf: groups found by LIKE on
                // searchA, kept only if their split members contain searchA exactly, then searchA
                // removed.
                DataSet ds = QueryServiceHelper.queryDataSet("queryRelation", paramConfig.getRelationShip(),
                        paramConfig.getRelationShipField(),
                        new QFilter[]{new QFilter(paramConfig.getRelationShipField(), "like", "%" + searchA + "%")}, "");
                Set<String> relationSet = new HashSet<>();
                try {
                    while (ds.hasNext()) {
                        Row oneShip = ds.next();
                        Set<String> temp = Arrays.stream(oneShip.getString(paramConfig.getRelationShipField()).split("、")).collect(Collectors.toSet());
                        if (temp.contains(searchA)) {
                            relationSet.addAll(temp);
                        }
                    }
                } finally {
                    ds.close();
                }
                relationSet.remove(searchA);
                logger.info("id:" + id + ">>diagnosisRelation-step4-queryRelation:" + System.currentTimeMillis() + "-relationSetSize:" + relationSet.size());
                // Appends each counterparty present in relationSet with a trailing '、'; the order
                // follows HashSet iteration and is not fixed.
                StringBuilder relationLink = new StringBuilder();
                for (String obj : objSet) {
                    if (relationSet.contains(obj)) {
                        relationLink.append(obj).append('、');
                    }
                }
                // substring(0, index) drops the final separator. Example: matches B and C give
                // 'B、C、', index 3, and the message shows 'B、C'. No match leaves index -1, which
                // calls doExtJob with a null destination.
                int index = relationLink.toString().lastIndexOf('、');
                if (index > 0) {
                    RiskItemResult riskItemResult = new RiskItemResult();
                    riskItemResult.setDataType(billNumber);
                    riskItemResult.setBillId(info.getId());
                    riskItemResult.setBillNo(info.getBillNo());
                    riskItemResult.setErrorDescDetail(String.format(
                            ResManager.loadKDString("通过大数据分析，当前交易的对方单位与历史已发生交易的对方单位存在关联关系:%1$s->%2$s。", "RelationShipService_1", "tmc-fcs-mservice", new Object[0]),
                            searchA, relationLink.substring(0, index)));
                    result.add(riskItemResult);
                } else {
                    // 扩展接口
                    doExtJob(searchA, null, relationSet);
                }
            }
            logger.info("diagnosisRelation-step-end:" + System.currentTimeMillis());
        }
        return result;
    }

    /**
     * The flag depends only on relationSet: 'NotLink' when empty, otherwise 'HasLinkButNotFound'.
     * The extension's doExt runs through callReplace and its return value is discarded.
     */
    private void doExtJob(String srcObj, String destObj, Set relationSet) {
        String flag;
        if (relationSet.size() == 0) {
            flag = "NotLink";
        } else {
            flag = "HasLinkButNotFound";
        }
        PluginProxy<IRelationShipJob> pluginProxy = PluginProxy.create(IRelationShipJob.class, "kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipJob");
        pluginProxy.callReplace(p -> {
            p.doExt(srcObj, destObj, flag);
            return new Object();
        });
    }
}
