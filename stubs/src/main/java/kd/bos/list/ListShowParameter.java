// Stand-in for the host platform: what to open for a list (the listed entity, its filters, the entry listed one row per entry row).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String selectedEntity;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    /** The entry (or sub-entry) whose rows the list shows, one list row each. */
    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setCaption(String caption) {
    }
}
