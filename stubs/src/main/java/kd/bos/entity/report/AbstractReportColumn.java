// Stand-in for the host platform: a column of a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractReportColumn {
    private final LocaleString caption;

    public AbstractReportColumn(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
