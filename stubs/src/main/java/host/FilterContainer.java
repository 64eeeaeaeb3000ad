// Stand-in for the host platform: the filter container of a list or list-like form: its common columns (from the form's metadata) and their values.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<FilterColumn> columns = new ArrayList<>();
    private String entity;
    private CommonFilterColumn lastChanged;

    /**
     * Columns from the metadata spec "field[=v1|v2],field2,..." over the entity: a column on a basedata path
     * (company.name) filters on that basedata's id (company.id).
     */
    public void setup(String entity, String spec) {
        this.entity = entity;
        if (spec == null || spec.trim().isEmpty()) {
            return;
        }
        for (String item : spec.split(",")) {
            String[] parts = item.trim().split("=", 2);
            String field = parts[0].trim();
            CommonFilterColumn column = new CommonFilterColumn(field, filterField(field));
            if (parts.length > 1 && !parts[1].isEmpty()) {
                column.setDefaultValues(new ArrayList<>(Arrays.asList((Object[]) parts[1].split("\\|"))));
            }
            columns.add(column);
        }
    }

    private String filterField(String field) {
        int dot = field.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty p = type().getProperty(field.substring(0, dot));
            if (p instanceof BasedataProp) {
                return field.substring(0, dot) + ".id";
            }
        }
        return field;
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    /** The column of a field (by its name or the name it filters on), or null. */
    public CommonFilterColumn column(String name) {
        for (FilterColumn c : columns) {
            if (name.equals(c.getFieldName()) || name.equals(c.getFilterFieldName())) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }

    /** The entity a column's picker lists (the basedata the column's field refers to). */
    public String refEntity(CommonFilterColumn column) {
        String head = column.getFieldName().split("\\.")[0];
        IDataEntityProperty p = type().getProperty(head);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : entity;
    }

    /** Values entered in a column (as a person would in the filter panel). */
    public void setValues(CommonFilterColumn column, List<Object> values) {
        column.setDefaultValues(values);
        lastChanged = column;
    }

    private static List<Object> values(FilterColumn c) {
        List<Object> values = new ArrayList<>();
        for (Object v : c.getDefaultValues()) {
            if (v != null && !"".equals(v.toString())) {
                values.add(v);
            }
        }
        return values;
    }

    /** The conditions of the columns' values: a date column with two values is a range, others "in" (or "="). */
    public List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn c : columns) {
            List<Object> values = values(c);
            if (values.isEmpty()) {
                continue;
            }
            String field = c.getFilterFieldName();
            IDataEntityProperty p = type().findProperty(field.split("\\.")[0]);
            String kind = p instanceof DynamicProperty ? ((DynamicProperty) p).getKind() : "";
            if (("date".equals(kind) || "datetime".equals(kind)) && values.size() == 2) {
                filters.add(new QFilter(field, ">=", date(values.get(0))).and(field, "<=", date(values.get(1))));
            } else if ("date".equals(kind) || "datetime".equals(kind)) {
                filters.add(new QFilter(field, "=", date(values.get(0))));
            } else if (values.size() == 1) {
                filters.add(new QFilter(field, "=", values.get(0)));
            } else {
                filters.add(new QFilter(field, "in", values));
            }
        }
        return filters;
    }

    private static Object date(Object v) {
        return v instanceof String ? Dates.parse((String) v) : v;
    }

    /** The values as the filter panel reports them: "customfilter" and "fastfilter" lists of FieldName/Value. */
    public Map<String, List<Map<String, List<Object>>>> filterValues() {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (FilterColumn c : columns) {
            List<Object> values = values(c);
            if (!values.isEmpty()) {
                custom.add(fieldValue(c, values));
            }
        }
        Map<String, List<Map<String, List<Object>>>> map = new HashMap<>();
        map.put("customfilter", custom);
        map.put("fastfilter", new ArrayList<>());
        return map;
    }

    private static Map<String, List<Object>> fieldValue(FilterColumn c, List<Object> values) {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        map.put("FieldName", new ArrayList<>(Collections.singletonList(c.getFilterFieldName())));
        map.put("Value", new ArrayList<>(values));
        return map;
    }

    /** The column last changed, as FieldName/Value, or null. */
    public Map<String, Object> currentCommonFilter() {
        return lastChanged == null ? null : new LinkedHashMap<>(fieldValue(lastChanged, values(lastChanged)));
    }
}
