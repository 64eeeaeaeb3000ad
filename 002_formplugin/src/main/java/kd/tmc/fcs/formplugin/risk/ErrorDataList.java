/*
 * Adjusts an error-data list before it opens and when its filter panel is built. The list is
 * pointed at its subentry rows, and a caller that passes the custom parameter clearfilter as
 * "true" gets the company name common filter without its default value.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class ErrorDataList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The source of the open event is the list's ListShowParameter, so selecting the entity
        // here makes the list show subentry rows.
        ListShowParameter parameter = (ListShowParameter) e.getSource();
        parameter.setSelectedEntity("subentry");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String clearFilter = (String) parameter.getCustomParam("clearfilter");
        if ("true".equals(clearFilter)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            // 清除公司过滤条件的默认值
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Each common filter column is cast to CommonFilterColumn, and only the column for
                // the field company.name loses its default.
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilter.getFieldName();
                if ("company.name".equals(fieldName)) {
                    commonFilter.setDefaultValue(null);
                }
            }
        }
    }
}
