// Stand-in for the host platform: a selected row of a list (pk, entry pk, bill number).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String billNo;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billNo = billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    /** Null when the listed entity has no bill number. */
    public String getBillNo() {
        return billNo;
    }

    @Override
    public String toString() {
        return entryPrimaryKeyValue == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + "_" + entryPrimaryKeyValue;
    }
}
