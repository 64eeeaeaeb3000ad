/*
 * Answers GPT form actions for a report page by turning the visible report rows into JSON. For
 * GET_DATA on a view whose show parameters carry no entityNumber, invokeAction reads every row of
 * the reportlistap list and keys each non-empty cell by its column caption. Each cell is formatted
 * through getFieldValue. The result holds the report form's display name as title and the
 * serialized rows as data. getFilterMap and setMapInfo render the report's current filter items as
 * pairs of property caption and display text. Any other action, or a page that has an
 * entityNumber, gets an empty map.
 */
package kd.tmc.fcs.mservice.gpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.KDDateFormatUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcGptReportAnlsAction extends AbstractReportFormPlugin implements IGPTFormAction {

    private static Log logger = LogFactory.getLog(TmcGptReportAnlsAction.class);

    /**
     * Field type values compared with ReportColumn.getFieldType in getFieldValue to choose how a
     * cell is rendered.
     */
    public final static String TEXT = "text";
    public final static String AMOUNT = "amount";

    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {

        Map<String, String> result = new HashMap<>();
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        // 判断单据 or 列表
        String entityId =(String) formView.getFormShowParameter().getCustomParam("entityNumber");
        // Only GET_DATA, compared case-insensitively, is handled, and only when entityNumber is
        // empty.
        if ("GET_DATA".equalsIgnoreCase(action) && EmptyUtil.isEmpty(entityId)) {
            ReportList billList = (ReportList) formView.getControl("reportlistap");
            int rowCount = billList.getReportModel().getRowCount();
            List<Map<String, Object>> dataList = new ArrayList<>(rowCount);
            // 循环行数据
            for (int index = 0; index < rowCount; index++) {
                // Columns are read again for each row. Only ReportColumn instances contribute
                // cells, and other column kinds are skipped.
                List<AbstractReportColumn> columnList = billList.getColumns();
                Map<String, Object> rowData = new HashMap<>();
                // 循环列数据
                for (AbstractReportColumn column : columnList) {
                    if (column instanceof ReportColumn) {
                        // Cells are keyed by localized caption, so two columns with the same
                        // caption overwrite each other in the row map. Empty cells are left out
                        // instead of being stored as null.
                        String field = column.getCaption().getLocaleValue();
                        String fieldType = ((ReportColumn) column).getFieldType();
                        Object cell = billList.getReportModel().getValue(index, ((ReportColumn) column).getFieldKey());
                        if (EmptyUtil.isNoEmpty(cell)) {
                            // Precision 2 rounds amount-typed BigDecimal cells half-up to two
                            // decimals. For example, 12.345 becomes "12.35".
                            rowData.put(field, getFieldValue(fieldType, cell, 2));
                        }
                    }
                }
                dataList.add(rowData);
            }
            String data = SerializationUtils.toJsonString(dataList);
            getFilterMap(formView);
            // The title comes from the display name of the report form's entity metadata, looked
            // up by form id.
            result.put("title", EntityMetadataCache
                    .getDataEntityType(formView.getFormShowParameter().getFormId()).getDisplayName().getLocaleValue());
            result.put("data", data);
            logger.info("title = " + result.get("title"));
            logger.info("data = " + result.get("data"));
        }
        return result;
    }

    /**
     * Returns an empty map when the query parameter has no filter. Filter items whose property is
     * not on this plugin's model entity are skipped.
     */
    private Map<String, String> getFilterMap(IFormView formView) {
        Map<String, String> filterMap = new HashMap<>(16);
        // The view must be an IReportView, because the cast throws otherwise.
        ReportQueryParam param = ((IReportView) formView).getQueryParam();
        FilterInfo filterInfo = param.getFilter();
        MainEntityType entityType = this.getModel().getDataEntityType();
        if (filterInfo == null) {
            return filterMap;
        }
        // 过滤条件项
        List<FilterItemInfo> items = filterInfo.getFilterItems();
        for (FilterItemInfo item : items) {
            String propName = item.getPropName();
            DynamicProperty prop = (DynamicProperty) entityType.getProperty(propName);
            if (prop == null) {
                continue;
            }
            setMapInfo(item, prop, filterMap);
        }
        return filterMap;
    }

    /**
     * Renders one filter value as text keyed by the property's localized display name, and null
     * values add nothing. Multi-basedata collections become names each followed by ";", so two
     * entries A and B give "A;B;". Dates use the platform date format and single basedata uses its
     * name. Combo values go through getItemByName, and booleans show 是 only when the value's text
     * is "1", otherwise 否. Anything else uses toString.
     */
    private void setMapInfo(FilterItemInfo item, DynamicProperty prop, Map<String, String> filterMap) {
        //过滤条件的值
        Object val = item.getValue();
        if (val == null) {
            return;
        }
        //转字符串展示
        StringBuilder valueText = new StringBuilder();
        // A Collection value is only expanded for MulBasedataProp, and entries that are not
        // DynamicObject are skipped.
        if (prop instanceof MulBasedataProp && val instanceof Collection) {
            Collection<?> coll = (Collection<?>) val;
            for (Object v : coll) {
                if (v instanceof DynamicObject) {
                    valueText.append(((DynamicObject) v).getString("name")).append(";");
                }
            }
        } else if (prop instanceof DateTimeProp && val instanceof Date) {
            valueText = new StringBuilder(KDDateFormatUtils.getDateFormat().format((Date) val));
        } else if (prop instanceof BasedataProp) {
            DynamicObject obj = (DynamicObject) val;
            valueText = new StringBuilder(obj.getString("name"));
        } else if (prop instanceof ComboProp) {
            valueText = new StringBuilder(((ComboProp) prop).getItemByName(val.toString()));
        } else if (prop instanceof BooleanProp) {
            valueText = new StringBuilder("1".equals(val.toString()) ? "是" : "否");
        } else {
            // 其他类型字段直接转字符串存储
            valueText = new StringBuilder(val.toString());
        }
        // A later item with the same display name replaces an earlier one.
        filterMap.put(prop.getDisplayName().getLocaleValue(), valueText.toString());
    }

    /**
     * Picks text by value type. A DynamicObject gives its name, text columns are cast to String,
     * and Long and Integer use toString. A BigDecimal is written in plain notation and, for amount
     * columns, scaled half-up to the given precision. A Date uses yyyy-MM-dd HH:mm:ss, and
     * anything else becomes JSON. The DynamicObject check comes first, so a basedata cell in a
     * text column still yields its name.
     */
    private String getFieldValue(String fieldType, Object value, int precision) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (TEXT.equals(fieldType)) {
            return (String) value;
        } else if (value instanceof Long) {
            return ((Long) value).toString();
        } else if (value instanceof BigDecimal) {
            if (AMOUNT.equals(fieldType))
                return ((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP).toPlainString();
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            // A new SimpleDateFormat is built on each call and formats in the JVM default time
            // zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.format((Date) value);
        } else if (value instanceof Integer) {
            return ((Integer) value).toString();
        } else {
            return SerializationUtils.toJsonString(value);
        }
    }
}
