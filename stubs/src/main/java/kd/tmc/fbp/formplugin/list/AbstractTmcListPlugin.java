// Replacement of the maker's library: the base of list plug-ins (the selected row's primary key).
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The primary key of the first selected row of the list, or null when none is selected. */
    public Long getSelectedId() {
        BillList list = getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        return rows.isEmpty() ? null : Long.valueOf(String.valueOf(rows.get(0).getPrimaryKeyValue()));
    }
}
