// Stand-in for the host platform: a click on the search of a filter container, with the filter values and their conditions.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient ListFilterParameter filterParameter;
    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;
    private final transient Map<String, Object> currentCommonFilter;
    private final transient List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source, ListFilterParameter filterParameter,
            Map<String, List<Map<String, List<Object>>>> filterValues, Map<String, Object> currentCommonFilter) {
        super(source);
        this.filterParameter = filterParameter;
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    /** The conditions of the common filter values. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** "customfilter" and "fastfilter": lists of {"FieldName": [name], "Value": [values]}. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    /** The common filter last changed ({"FieldName": [name], "Value": [values]}), or null. */
    public Map<String, Object> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The conditions of the fast (search box) filter. */
    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    /** The condition on one field, or null when that field has no value. */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : filterParameter.getQFilters()) {
            if (fieldName.equals(f.getProperty())) {
                return f;
            }
        }
        return null;
    }
}
