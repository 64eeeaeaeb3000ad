// Stand-in for the host platform: the list of a report form: the rows of the entity named in the form's metadata, one column per head field.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportList extends Control {
    private String entity;

    /** The entity whose rows the report lists. */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    public ReportListModel getReportModel() {
        return new ReportListModel(Arrays.asList(BusinessDataServiceHelper.load(entity, null, null, "id")));
    }

    public List<AbstractReportColumn> getColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (IDataEntityProperty p : type.getFields().values()) {
            columns.add(new ReportColumn(p.getName(), ((DynamicProperty) p).getKind(), p.getDisplayName()));
        }
        return columns;
    }
}
