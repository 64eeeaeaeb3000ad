/*
 * Flags bills whose amount is unusually high compared with past records of a configured comparison
 * entity, by fitting a normal distribution to those records' amounts. diagnosis goes through each
 * filter entry of the item config. For each one it narrows the given bill IDs by an optional
 * condition, loads each bill's amount, org and account, and can set some bills aside by a reject
 * account field. For each remaining bill it queries comparable history with the same org and
 * account, and getLevelValue returns the bill's cumulative probability. Every entry appends to one
 * result list, so a bill matched by several entries can be reported more than once.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.tmc.fcs.common.dao.GaussianConfig;
import kd.tmc.fcs.common.dao.GaussianInfo;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.RiskItemResult;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * 高斯分布 服务
 */
public class GaussianService {
    private static final Log logger = LogFactory.getLog(GaussianService.class);

    /**
     * itemConfig must carry appbill, filterentry and optionally limitvalue. Each filter entry is
     * evaluated independently, and an empty filterentry yields an empty list.
     */
    public List<RiskItemResult> diagnosis(List<Long> billIdList, DynamicObject itemConfig) {
        List<RiskItemResult> result = new ArrayList<>(10);

        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");

        DynamicObjectCollection filterEntry = itemConfig.getDynamicObjectCollection("filterentry");

        // The one factory is shared by all entries but re-initialised with each entry's condition
        // before it runs, so it only ever applies the current entry's condition.
        ConditionFactory factory = new ConditionFactory();

        // limit is the share of the upper tail treated as risky. The 0.05 default is kept when
        // limitvalue is empty or its conversion throws, which is only logged.
        Double limit = 0.05;
        if (EmptyUtil.isNoEmpty(itemConfig.getBigDecimal("limitvalue"))) {
            try {
                limit = itemConfig.getBigDecimal("limitvalue").doubleValue();
            } catch (Exception e) {
                logger.info("GaussianService-paramError-limitvalue");
            }
        }

        for (DynamicObject one : filterEntry) {
            // A fresh copy per entry keeps one entry's narrowing from shrinking the next entry's
            // set. Without a condition, every given bill is checked.
            Set<Long> matchIds = new HashSet<>(billIdList);

            String filterCondition = one.getString("flcondition_tag");
            if (EmptyUtil.isNoEmpty(filterCondition)) {
                CRCondition conditionObj = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
                factory.init(conditionObj, billNumber);

                //过滤单据
                matchIds = factory.runCondition(matchIds);

                // An entry whose condition matches no bill is skipped before any query runs.
                if (EmptyUtil.isEmpty(matchIds)) {
                    continue;
                }
            }

            //方案数据
            logger.info("GaussianService-step-start:" + System.currentTimeMillis());

            DynamicObjectCollection paramList = one.getDynamicObjectCollection("paramentry");
            // paramConfig supplies the selected columns and the field names used by both the
            // source query and the history query.
            GaussianConfig paramConfig = GaussianConfig.buildParam(paramList);
            //比对对象范围条件
            String scope = one.getString("flobjscope_tag");
            CRCondition filterCondition_object = SerializationUtils.fromJsonString(scope, CRCondition.class);
            String objBillNumber = one.getDynamicObject("flobject").getString("number");
            // The scope condition becomes a QFilter on the comparison entity. It serves as the
            // base filter that is copied for each bill below.
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(objBillNumber), filterCondition_object.getFilterCondition(), true);
            fb.buildFilter(true);
            QFilter filte_object = fb.getQFilter();

            //获取出款单数据
            DataSet srcDs = QueryServiceHelper.queryDataSet("queryGaussianSrcData"
                    , billNumber, paramConfig.getSelectSrc(), new QFilter[]{new QFilter("id", "in", matchIds)}, "");
            Map<String, List<GaussianInfo>> rej = new HashMap<>(16);
            List<GaussianInfo> real = new ArrayList<>(10);
            // With a reject account field configured, every bill first goes into rej instead of
            // straight into real.
            boolean needRej = EmptyUtil.isNoEmpty(paramConfig.getRejectAcctBank());
            try {
                while (srcDs.hasNext()) {
                    Row row = srcDs.next();
                    GaussianInfo gaussianInfo = new GaussianInfo();
                    gaussianInfo.setId(row.getLong("id"));
                    gaussianInfo.setBillNo(row.getString("billno"));
                    gaussianInfo.setSrcAmount(row.getBigDecimal(paramConfig.getSrcAmount()));
                    if (EmptyUtil.isNoEmpty(paramConfig.getSrcOrg())) {
                        gaussianInfo.setSrcOrgId(row.getLong(paramConfig.getSrcOrg() + ".id"));
                    }
                    if (EmptyUtil.isNoEmpty(paramConfig.getSrcAcctBank())) {
                        gaussianInfo.setSrcAcctBankId(row.getLong(paramConfig.getSrcAcctBank() + ".id"));
                    }

                    if (needRej) {
                        String acctBankLeftReject = row.getString(paramConfig.getRejectAcctBank());
                        gaussianInfo.setRejAcctBank(acctBankLeftReject);
                        // Grouping by the account value lets a single lookup below cover every
                        // distinct value at once.
                        List<GaussianInfo> rejList = rej.get(acctBankLeftReject);
                        if (EmptyUtil.isEmpty(rejList)) {
                            rejList = new ArrayList<>(10);
                            rej.put(acctBankLeftReject, rejList);
                        }
                        rejList.add(gaussianInfo);
                    } else {
                        real.add(gaussianInfo);
                    }

                }
            } finally {
                srcDs.close();
            }
            logger.info("GaussianService-step-querySrc:" + System.currentTimeMillis());

            if (needRej) {
                //判断非实家账号
                QFilter accountRejectFilter = new QFilter("bankaccountnumber", "in", rej.keySet());
                // Only groups whose account value is absent from the returned set join real, so
                // bills whose value the lookup finds are never diagnosed.
                Set<String> existABs = RiskServiceHelper.getAccountNumberByFilter(accountRejectFilter.toArray());
                for (Map.Entry<String, List<GaussianInfo>> o : rej.entrySet()) {
                    if (!existABs.contains(o.getKey())) {
                        real.addAll(o.getValue());
                    }
                }
            }
            logger.info("GaussianService-step-real:" + System.currentTimeMillis() + "-size:" + real.size());

            for (GaussianInfo info : real) {

                logger.info("id:" + info.getId() + ">>GaussianService-step-risk:" + System.currentTimeMillis());

                // Copying keeps the per-bill org and account conditions from piling up on the
                // shared base filter across iterations.
                QFilter copy = filte_object.copy();
                // When an org field is configured, history is limited to records with the bill's
                // org id. The account condition below works the same way.
                if (EmptyUtil.isNoEmpty(paramConfig.getFilterOrg())) {
                    copy.and(new QFilter(paramConfig.getFilterOrg() + ".id", "=", info.getSrcOrgId()));
                }
                if (EmptyUtil.isNoEmpty(paramConfig.getFilterAcctBank())) {
                    copy.and(new QFilter(paramConfig.getFilterAcctBank() + ".id", "=", info.getSrcAcctBankId()));
                }
                DataSet objectDs = QueryServiceHelper.queryDataSet("queryGaussianUsedData"
                        , objBillNumber, paramConfig.getSelectCol(), new QFilter[]{copy}, "");

                Double levelValue;
                try {
                    // The data set is closed in finally even if the calculation throws.
                    levelValue = getLevelValue(info.getId(), objectDs, paramConfig.getColAmount(), info.getSrcAmount());
                } finally {
                    objectDs.close();
                }

                // Only the upper tail is flagged: with the default limit 0.05, a bill is reported
                // when its cumulative probability exceeds 0.95. Unusually small amounts are never
                // reported. A null result (no history, or no spread in it) is skipped.
                if (levelValue != null && levelValue.compareTo(1 - limit) > 0) {
                    RiskItemResult riskItemResult = new RiskItemResult();
                    riskItemResult.setDataType(billNumber);
                    riskItemResult.setBillId(info.getId());
                    riskItemResult.setBillNo(info.getBillNo());
                    // The message shows the bill amount and its tail probability 1 - levelValue to
                    // four decimals, e.g. 0.9929 gives "0.0071".
                    riskItemResult.setErrorDescDetail(String.format(ResManager.loadKDString("通过大数据分析，该组织历史所有交易的交易金额均较小，但本单业务的交易金额较大(%1$s：概率%2$s)，存在业务风险。", "GaussianService_0", "tmc-fcs-mservice"),
                            info.getSrcAmount(),
                            String.format("%.4f", (1 - levelValue))));


                    result.add(riskItemResult);
                }
            }
            logger.info("GaussianService-step-end:" + System.currentTimeMillis());
        }


        return result;
    }

    /**
     * 获取指定数据集合，计算记录出现的概率
     *
     * @param id       当前判断记录ID
     * @param ds       数据集
     * @param amtFiled 金额字段名称
     * @param calValue 记录概率的值
     * @return 出现的概率
     */
    private Double getLevelValue(Long id, DataSet ds, String amtFiled, BigDecimal calValue) {
        // sum and simples gather the history amounts, without the bill being judged, for the mean
        // and variance.
        BigDecimal sum = BigDecimal.ZERO;
        List<BigDecimal> simples = new ArrayList<>(10);
        while (ds.hasNext()) {
            Row row = ds.next();
            BigDecimal one = row.getBigDecimal(amtFiled);
            // The current bill is left out so its own amount does not shift the history it is
            // judged against.
            if (id.equals(row.getLong("id"))) {
                continue;
            }
            sum = sum.add(one);
            simples.add(one);
        }

        logger.info("id:" + id + ">>GaussianService-step-isRisk:" + System.currentTimeMillis() + "-simpleSize:" + simples.size());

        if (simples.size() == 0) {
            return null;
        }

        // The mean is rounded to two decimals HALF_UP, e.g. amounts 100, 200, 300 give 200.00.
        BigDecimal average = sum.divide(BigDecimal.valueOf(simples.size()), 2, RoundingMode.HALF_UP);

        BigDecimal standardDeviation = BigDecimal.ZERO;
        for (BigDecimal one : simples) {
            standardDeviation = standardDeviation.add(one.subtract(average).pow(2));
        }
        // This is the population variance (divided by n, not n - 1), rounded to two decimals. For
        // 100, 200, 300 it is 20000 / 3 = 6666.67, and its square root is about 81.65. A variance
        // under 0.005 rounds to zero and so counts as no spread below.
        standardDeviation = standardDeviation.divide(BigDecimal.valueOf(simples.size()), 2, RoundingMode.HALF_UP);

        double standDev = Math.sqrt(standardDeviation.doubleValue());
        standardDeviation = BigDecimal.valueOf(standDev);
        // One record or equal amounts leave no spread to fit a distribution to; like no history,
        // this is no risk.
        if (standDev == 0) {
            return null;
        }

        //期望、标准差
        NormalDistribution nds = new NormalDistribution(average.doubleValue(), standDev);
        //计算出现的概率
        return nds.cumulativeProbability(calValue.doubleValue());
    }

}
