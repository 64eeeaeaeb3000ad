/*
 * Opens the source or destination bill referenced by a repeat-control log row when its id column
 * is clicked in the log list. The clicked row's log is queried for both bill type numbers and ids.
 * showBill then opens the bill read-only in a new main tab.
 */
package kd.tmc.fcs.formplugin.repeat;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RepeatCtrlLogList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // The focused row's primary key is cast to Long and used to query that single log record.
        Long id = (Long) ((BillList) getControl("billlistap")).getFocusRowPkId();
        // The query runs for every hyperlink click, even on fields the switch below ignores.
        DynamicObject log = QueryServiceHelper.queryOne("fcs_repeatctrllog", "sourcebilltype.number,sourcebillid,destbilltype.number,destbillid", new QFilter[]{new QFilter("id", "=", id)});

        switch (fieldName) {
            case "sourcebillid": {
                // Cancelling stops the list's default hyperlink handling, so only the referenced
                // bill opens.
                args.setCancel(true);
                String sourceBillType = log.getString("sourcebilltype.number");
                // The field name doubles as the property name, so the clicked column's value is
                // the bill id.
                long sourceBillId = log.getLong(fieldName);
                showBill(sourceBillId, sourceBillType);
                return;
            }
            case "destbillid": {
                args.setCancel(true);

                String destBillType = log.getString("destbilltype.number");
                long destBillId = log.getLong(fieldName);
                showBill(destBillId, destBillType);

                break;
            }
        }
    }

    /**
     * 查看单据
     */
    private void showBill(long billId, String billType){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billType);
        showParameter.setPkId(billId);
        // Bills open in view status, so they cannot be edited from the log.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
}
