/*
 * List of risk screening logs. Every row it returns gets "billno" from the caller's "billno"
 * custom parameter. Hyperlink clicks are cancelled and handled here. For the "screenbatchid"
 * column, the focused log's "billtext_tag" is unpacked into bill ids and a "fcs_riskbill_log" list
 * filtered to them opens in a new main tab.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.helper.RiskLogHelper;

public class RiskScreenLogList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The parameter is read once when the provider is created, so every page shows the same
        // "billno" value.
        Object billNo = this.getView().getFormShowParameter().getCustomParam("billno");
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Each page from the default query has "billno" set before it reaches the list.
                DynamicObjectCollection dataCollection = super.getData(start, limit);
                dataCollection.forEach(t -> t.set("billno", billNo));
                return dataCollection;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink action is cancelled, so clicks on columns other than
        // "screenbatchid" open nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        // Only "billtext_tag" is loaded, for the log with the focused row's primary key.
        DynamicObject dyn = QueryServiceHelper.queryOne("fcs_riskscreen_log", "billtext_tag",
                new QFilter("id", "=", billList.getFocusRowPkId()).toArray());
        this.openFormByField(fieldName, dyn);
    }

    private void openFormByField(String fieldName, DynamicObject log) {
        if ("screenbatchid".equals(fieldName)) {
            // RiskLogHelper unpacks the stored bill list into ids, which become the "id in" filter
            // of the opened list.
            List<Long> billIds = RiskLogHelper.unzipBillList(log.getString("billtext_tag"));
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fcs_riskbill_log");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", billIds));
            this.getView().showForm(parameter);
        }
    }


}
