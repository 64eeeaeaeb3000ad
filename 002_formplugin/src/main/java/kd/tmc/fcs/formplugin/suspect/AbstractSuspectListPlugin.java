package kd.tmc.fcs.formplugin.suspect;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base of the forms that list suspect-duplicate records (fcs_suspectbill) in the list "billlistap".
 */
public abstract class AbstractSuspectListPlugin extends AbstractFormPlugin {

    /**
     * Opens the business bill of the focused record (its billentity and billid) read-only in a new
     * tab. Nothing opens when no record is focused.
     */
    protected void showDestBill() {
        BillList billList = this.getControl("billlistap");
        Object pk = billList.getFocusRowPkId();
        if (pk == null) {
            return;
        }
        DynamicObject suspect = QueryServiceHelper.queryOne("fcs_suspectbill", "billid,billentity",
                new QFilter[]{new QFilter("id", QCP.equals, pk)});
        if (suspect == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(suspect.getString("billentity"));
        parameter.setPkId(suspect.getLong("billid"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
