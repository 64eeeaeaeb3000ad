// Stand-in for the host platform: the list control: queries its entity (through its view) and keeps the rows, the selection and the focus row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.EntryHyperLinkClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entity;
    private String entryEntity;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private QFilter filter;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<EntryHyperLinkClickListener> entryHyperLinkClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;

    /** The listed entity. */
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** The entry (or sub-entry) listed one row per entry row, or null for one row per object. */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public void addEntryHyperLinkClickListener(EntryHyperLinkClickListener listener) {
        entryHyperLinkClickListeners.add(listener);
    }

    public List<EntryHyperLinkClickListener> getEntryHyperLinkClickListeners() {
        return entryHyperLinkClickListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public ListDataProvider getProvider() {
        return provider;
    }

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    /** Queries the rows again (the view collects the filters). */
    public void refresh() {
        ((FormView) getView()).loadList(this);
    }

    public void refreshData() {
        refresh();
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Takes newly queried rows; selected and focused rows that are still there stay selected. */
    public void setRows(DynamicObjectCollection newRows) {
        String focus = focusRow >= 0 && focusRow < rows.size() ? selectedRow(focusRow).toString() : null;
        List<String> selected = new ArrayList<>();
        for (ListSelectedRow r : selectedRows) {
            selected.add(r.toString());
        }
        rows = newRows;
        selectedRows.clear();
        focusRow = -1;
        for (int i = 0; i < rows.size(); i++) {
            String key = selectedRow(i).toString();
            if (selected.contains(key)) {
                selectedRows.add(selectedRow(i));
            }
            if (key.equals(focus)) {
                focusRow = i;
            }
        }
    }

    /** The selected-row info of a row of the current page. */
    private ListSelectedRow selectedRow(int row) {
        DynamicObject data = rows.get(row);
        String entryPath = entryEntity == null ? null : FormView.entryPath(entity, entryEntity);
        Object entryPk = entryPath == null ? null : data.get(entryPath + ".id");
        boolean hasBillNo = EntityMetadataCache.getDataEntityType(entity).getProperty("billno") != null;
        return new ListSelectedRow(data.get("id"), entryPk, hasBillNo ? data.getString("billno") : null);
    }

    /** Selects the rows (the first becomes the focus row). */
    public void select(int... rowIndexes) {
        selectedRows.clear();
        for (int row : rowIndexes) {
            if (row < 0 || row >= rows.size()) {
                throw new IllegalArgumentException("No row " + row + " in list " + getKey() + " (" + rows.size() + " rows)");
            }
            selectedRows.add(selectedRow(row));
        }
        focusRow = rowIndexes.length > 0 ? rowIndexes[0] : -1;
    }

    public void selectRows(int row) {
        if (row >= 0 && row < rows.size()) {
            select(row);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRow >= 0 && focusRow < rows.size() ? rows.get(focusRow).get("id") : null;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow >= 0 && focusRow < rows.size() ? selectedRow(focusRow) : null;
    }

    public void removeSelectRow(Object row) {
        String key = String.valueOf(row);
        selectedRows.removeIf(r -> r.toString().equals(key));
        if (focusRow >= 0 && focusRow < rows.size() && selectedRow(focusRow).toString().equals(key)) {
            focusRow = -1;
        }
    }
}
