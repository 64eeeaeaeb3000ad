package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * Business operations of schedule proposals (fcs_schedule_proposal): the business types and
 * operations to choose from, the parameter definitions of operations and scheduled jobs
 * (fcs_schedule_paramdef), the filter configuration of BEI (fcs_schedulefilterconf), and the
 * intelligent execution schemes (gl_intellexecschema) that already run the same operations.
 */
public class ScheduleBussinessOperateHelper {

    private static final String PARAM_DEF = "fcs_schedule_paramdef";

    /** Fills the combo bussiness with the business entities that have a definition for the application bizAppId. */
    public static void setBussinessComboItems(String bizAppId, IFormView view) {
        Set<String> entities = new LinkedHashSet<>();
        for (DynamicObject def : QueryServiceHelper.query(PARAM_DEF, "bussiness",
                new QFilter[]{new QFilter("bizapp", "=", bizAppId)}, "bussiness")) {
            if (EmptyUtil.isNotBlank(def.getString("bussiness"))) {
                entities.add(def.getString("bussiness"));
            }
        }
        List<ComboItem> items = new ArrayList<>(entities.size());
        for (String entity : entities) {
            items.add(new ComboItem(new LocaleString(FormDesignDao.getDesignFormName(entity)), entity));
        }
        ComboEdit combo = view.getControl("bussiness");
        combo.setComboItems(items);
    }

    /** Fills the combo operatekey with the operations of the entity entityNumber. */
    public static void setOperateComboItems(String entityNumber, IFormView view) {
        BillOperationHelper.setOperateComboItem(view, entityNumber, null, "operatekey");
    }

    /**
     * The parameter definitions matching the filters (on bizapp, bussiness and operatekey for an
     * operation, on classname for a scheduled job), ordered by number. The fields of a definition's
     * parameters are named uniqueKey + parameter number, and uniqueKey is the definition's number
     * followed by "-", so the last "-" segment of a field name is the parameter number.
     */
    public static List<DynamicParamBean> getParamList(QFilter[] filters) {
        List<DynamicParamBean> beans = new ArrayList<>();
        for (DynamicObject def : BusinessDataServiceHelper.load(PARAM_DEF,
                "number,paramentry.number,paramentry.name,paramentry.mustinput,paramentry.comboitems", filters, "number")) {
            DynamicParamBean bean = new DynamicParamBean();
            bean.setUniqueKey(def.getString("number") + "-");
            for (DynamicObject row : def.getDynamicObjectCollection("paramentry")) {
                ParamEntryBean param = new ParamEntryBean();
                param.setNumber(row.getString("number"));
                param.setName(row.getString("name"));
                param.setMustInput(row.getBoolean("mustinput"));
                param.setComboItems(comboItems(row.getString("comboitems")));
                bean.getParams().add(param);
            }
            beans.add(bean);
        }
        return beans;
    }

    /** "value:caption,value:caption" as value to caption. */
    private static Map<String, String> comboItems(String text) {
        Map<String, String> items = new LinkedHashMap<>();
        if (EmptyUtil.isNotBlank(text)) {
            for (String item : text.split(",")) {
                String[] pair = item.split(":", 2);
                items.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : pair[0].trim());
            }
        }
        return items;
    }

    /** For each combo parameter of the bean: its number to its items (value to caption). */
    public static Map<String, JSONObject> getParamComBoxMap(DynamicParamBean bean) {
        Map<String, JSONObject> map = new HashMap<>();
        if (bean == null) {
            return map;
        }
        for (ParamEntryBean param : bean.getParams()) {
            if (EmptyUtil.isNoEmpty(param.getComboItems())) {
                JSONObject items = new JSONObject(new LinkedHashMap<>());
                items.putAll(param.getComboItems());
                map.put(param.getNumber(), items);
            }
        }
        return map;
    }

    /**
     * A filter on fcs_schedule_proposal keeping the proposals of the business types (and, when the
     * configuration names them, the operations) registered in fcs_schedulefilterconf; with no
     * configuration it keeps none.
     */
    public static QFilter getQFilterByFilterConfig() {
        QFilter filter = QFilter.of("1 != 1");
        for (DynamicObject config : QueryServiceHelper.query("fcs_schedulefilterconf", "entitynumber,opkey", null)) {
            if (EmptyUtil.isBlank(config.getString("entitynumber"))) {
                continue;
            }
            QFilter one = new QFilter("bussiness", "in", Arrays.asList(config.getString("entitynumber").split(",")));
            String opKey = config.getString("opkey");
            if (EmptyUtil.isNotBlank(opKey)) {
                one.and("taskentry.operatekey", "in", Arrays.asList(opKey.split(",")));
            }
            filter.or(one);
        }
        return filter;
    }

    /**
     * The enabled intelligent execution schemes that already run a business type and operation of
     * the rows of ds (columns tmc_entitynumber, tmc_opkey, tmc_number): proposal number to the
     * numbers of those schemes. Proposals without such a scheme are left out.
     */
    public static Map<String, Set<String>> checkExistIntellExecSchema(DataSet ds, Set<String> entityNumbers, Set<String> opKeys) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        QFilter[] filters = new QFilter[]{
            new QFilter("operationentry.bussiness", "in", entityNumbers),
            new QFilter("taskentry.operatekey", "in", opKeys),
            new QFilter("enable", "=", "1")
        };
        DynamicObject[] schemas = BusinessDataServiceHelper.load("gl_intellexecschema",
                "number,operationentry.bussiness,taskentry.operatekey", filters, "number");
        if (schemas.length == 0) {
            return result;
        }
        for (Row row : ds) {
            String entityNumber = row.getString("tmc_entitynumber");
            String opKey = row.getString("tmc_opkey");
            for (DynamicObject schema : schemas) {
                if (contains(schema, "operationentry", "bussiness", entityNumber)
                        && contains(schema, "taskentry", "operatekey", opKey)) {
                    result.computeIfAbsent(row.getString("tmc_number"), k -> new TreeSet<>()).add(schema.getString("number"));
                }
            }
        }
        return result;
    }

    private static boolean contains(DynamicObject schema, String entry, String field, String value) {
        if (value == null) {
            return false;
        }
        for (DynamicObject row : schema.getDynamicObjectCollection(entry)) {
            if (value.equals(row.getString(field))) {
                return true;
            }
        }
        return false;
    }

    /** The warning that the schemes already run the same business operation. */
    public static String getWarningMessage(Set<String> schemaNumbers) {
        return String.format(ResManager.loadKDString("智能执行方案[%s]已调度相同的业务操作。",
                "ScheduleBussinessOperateHelper_0", "tmc-fcs-common"), String.join(",", new TreeSet<>(schemaNumbers)));
    }
}
