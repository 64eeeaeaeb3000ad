// Stand-in for the host platform: a common (always shown) column of a filter container, with combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, String filterFieldName) {
        super(fieldName, filterFieldName);
    }

    public void setDefaultValues(List<Object> values) {
        putDefaultValues(values);
    }

    public void setDefaultValues(Object... values) {
        putDefaultValues(new ArrayList<>(Arrays.asList(values)));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** No column of the stand-in is required. */
    public boolean isMustInput() {
        return false;
    }
}
