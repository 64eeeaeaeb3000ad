// Stand-in for the host platform: a column of a filter container (its field, the field it filters on and its values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final String filterFieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, String filterFieldName) {
        this.fieldName = fieldName;
        this.filterFieldName = filterFieldName;
    }

    /** The field shown, e.g. company.name. */
    public String getFieldName() {
        return fieldName;
    }

    /** The field the values filter on, e.g. company.id for company.name. */
    public String getFilterFieldName() {
        return filterFieldName;
    }

    /** The column's values: its default, or what was entered in it. */
    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    protected void putDefaultValues(List<Object> values) {
        defaultValues = values == null ? new ArrayList<>() : values;
    }

    /** The columns this column filters with: itself. */
    public List<FilterColumn> getFilterColumns() {
        return Collections.singletonList(this);
    }
}
