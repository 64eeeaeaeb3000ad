package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.helper.ConditionFactory;

/**
 * Amount-excess rule of a check control (fcs_checkctrl) for one target bill.
 *
 * The sources of the bill are the source bills of its payment link records (fcs_payaccess_record,
 * destbillpkid = the bill), the targets are all bills linked to those sources. For every amount
 * row (amtctrl) the target amount is compared with the source amount by the control rule
 * (ctrlrule "<=", "<" or "="; blank means "<="):
 * - source amount: the source bills' srcamtfield;
 * - target amount: this bill's targetamtfield (its current values), plus that field of the other
 *   target bills of the control entity, plus each other-target row (subamt): othertargetamtfield
 *   of the target bills of othertargetentity.
 * Each side only counts bills meeting its condition (srccondition_tag, targetcondition_tag,
 * othercondition_tag, CRCondition JSON). With the multi-amount switch on, the side's amount is the
 * sum of the fields listed in its *mulamt_tag (JSON array of field keys) instead of its amount
 * field; with the absolute switch on, each field value counts with its absolute value. A field of
 * an entry ("entry.field") adds up its rows.
 */
public class CtrlDataBuilder {

    private static final String ENTITY_PAYACCESS_RECORD = "fcs_payaccess_record";

    private final DynamicObject destBill;

    private final DynamicObject repeatSet;

    public CtrlDataBuilder(DynamicObject destBill, DynamicObject repeatSet) {
        this.destBill = destBill;
        this.repeatSet = repeatSet;
    }

    /**
     * true when every amount row holds, or when the bill has no link records; false means excess.
     */
    public boolean isMatchCtrlRule() {
        Long billId = destBill.getLong("id");
        DynamicObjectCollection links = QueryServiceHelper.query(ENTITY_PAYACCESS_RECORD, "srcentity,srcbillpkid",
                new QFilter("destbillpkid", "=", billId).toArray());
        if (links.isEmpty()) {
            return true;
        }
        DynamicObject srcEntityObj = repeatSet.getDynamicObject("srcentity");
        String srcEntity = srcEntityObj != null ? srcEntityObj.getString("number") : links.get(0).getString("srcentity");
        Set<Long> srcIds = new HashSet<>(4);
        links.forEach(link -> srcIds.add(link.getLong("srcbillpkid")));
        Set<Long> otherDestIds = new HashSet<>(8);
        QueryServiceHelper.query(ENTITY_PAYACCESS_RECORD, "destbillpkid", new QFilter("srcbillpkid", "in", srcIds).toArray())
                .forEach(link -> otherDestIds.add(link.getLong("destbillpkid")));
        otherDestIds.remove(billId);
        String ctrlEntity = destBill.getDataEntityType().getName();

        for (DynamicObject amtRow : repeatSet.getDynamicObjectCollection("amtctrl")) {
            List<String> srcFields = amountFields(amtRow.getString("srcamtfield"), amtRow.getBoolean("issrcmulamt"), amtRow.getString("srcmulamt_tag"));
            List<String> targetFields = amountFields(amtRow.getString("targetamtfield"), amtRow.getBoolean("istargetmulamt"), amtRow.getString("targetmulamt_tag"));
            if (srcFields.isEmpty() || targetFields.isEmpty()) {
                continue;
            }
            BigDecimal srcAmount = storedAmount(srcEntity, srcIds, srcFields, amtRow.getString("srccondition_tag"), amtRow.getBoolean("issrcabs"));

            String targetCondition = amtRow.getString("targetcondition_tag");
            boolean targetAbs = amtRow.getBoolean("istargetabs");
            BigDecimal targetAmount = storedAmount(ctrlEntity, otherDestIds, targetFields, targetCondition, targetAbs);
            if (isBillInScope(ctrlEntity, targetCondition)) {
                for (String field : targetFields) {
                    targetAmount = targetAmount.add(objectAmount(destBill, field, targetAbs));
                }
            }
            for (DynamicObject otherRow : amtRow.getDynamicObjectCollection("subamt")) {
                String otherEntity = otherRow.getString("othertargetentity");
                List<String> otherFields = amountFields(otherRow.getString("othertargetamtfield"), otherRow.getBoolean("isothermulamt"), otherRow.getString("othermulamt_tag"));
                if (StringUtils.isBlank(otherEntity) || otherFields.isEmpty()) {
                    continue;
                }
                targetAmount = targetAmount.add(storedAmount(otherEntity, otherDestIds, otherFields, otherRow.getString("othercondition_tag"), otherRow.getBoolean("isotherabs")));
            }

            if (!compare(targetAmount, srcAmount, repeatSet.getString("ctrlrule"))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> amountFields(String amountField, boolean isMulAmount, String mulAmountTag) {
        if (isMulAmount) {
            return StringUtils.isBlank(mulAmountTag) ? Collections.emptyList() : SerializationUtils.fromJsonStringToList(mulAmountTag, String.class);
        }
        return StringUtils.isBlank(amountField) ? Collections.emptyList() : Collections.singletonList(amountField);
    }

    /**
     * Sum of the fields over the stored bills of the entity among the ids that meet the
     * condition.
     */
    private static BigDecimal storedAmount(String entity, Set<Long> ids, List<String> fields, String condition, boolean abs) {
        BigDecimal amount = BigDecimal.ZERO;
        Set<Long> matchIds = ids;
        if (!ids.isEmpty() && StringUtils.isNotBlank(condition)) {
            ConditionFactory factory = new ConditionFactory();
            factory.init(SerializationUtils.fromJsonString(condition, CRCondition.class), entity);
            matchIds = factory.runCondition(ids);
        }
        if (matchIds.isEmpty()) {
            return amount;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + String.join(",", fields),
                new QFilter("id", "in", matchIds).toArray());
        for (DynamicObject row : rows) {
            for (String field : fields) {
                amount = amount.add(value(row.getBigDecimal(field), abs));
            }
        }
        return amount;
    }

    /**
     * Whether the bill being checked meets the target condition. A bill not stored yet is judged
     * to meet it.
     */
    private boolean isBillInScope(String ctrlEntity, String condition) {
        if (StringUtils.isBlank(condition)) {
            return true;
        }
        Long billId = destBill.getLong("id");
        if (!QueryServiceHelper.exists(ctrlEntity, new QFilter("id", "=", billId).toArray())) {
            return true;
        }
        ConditionFactory factory = new ConditionFactory();
        factory.init(SerializationUtils.fromJsonString(condition, CRCondition.class), ctrlEntity);
        return factory.runCondition(Collections.singleton(billId)).contains(billId);
    }

    /**
     * The current value of a field of the bill; a field of an entry ("entry.field") adds up its
     * rows.
     */
    private static BigDecimal objectAmount(DynamicObject bill, String field, boolean abs) {
        int dot = field.indexOf('.');
        if (dot > 0) {
            Object entry = bill.get(field.substring(0, dot));
            if (entry instanceof DynamicObjectCollection) {
                BigDecimal amount = BigDecimal.ZERO;
                for (DynamicObject row : (DynamicObjectCollection) entry) {
                    amount = amount.add(value(row.getBigDecimal(field.substring(dot + 1)), abs));
                }
                return amount;
            }
        }
        return value(bill.getBigDecimal(field), abs);
    }

    private static BigDecimal value(BigDecimal amount, boolean abs) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        return abs ? amount.abs() : amount;
    }

    private static boolean compare(BigDecimal targetAmount, BigDecimal srcAmount, String rule) {
        int result = targetAmount.compareTo(srcAmount);
        if ("<".equals(rule)) {
            return result < 0;
        }
        if ("=".equals(rule)) {
            return result == 0;
        }
        return result <= 0;
    }
}
