// Stand-in for the host platform: a field column of a report list (its field key and field type).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private final String fieldType;

    public ReportColumn(String fieldKey, String fieldType, LocaleString caption) {
        super(caption);
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /** The field's metadata type, e.g. text, amount, decimal, date, basedata. */
    public String getFieldType() {
        return fieldType;
    }
}
