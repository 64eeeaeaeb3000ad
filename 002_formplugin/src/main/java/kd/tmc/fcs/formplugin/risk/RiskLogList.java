/*
 * List of risk strategy execution logs whose hyperlinks open related pages. The screening item
 * link opens that screening record read-only, and the execution status link opens the bill log
 * list filtered to the log.
 */
package kd.tmc.fcs.formplugin.risk;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风控策略执行单据列表 插件
 */
public class RiskLogList extends AbstractListPlugin {

    /**
     * 单击打开筛查项页面的字段
     */
    public static final String RISKSCREEN_NUMBER = "riskscreen_number";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Default hyperlink handling is cancelled. Only the two fields handled below open
        // anything; other fields do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        // The log is read by the list's focused row key, fetching only its id and its screening
        // reference.
        DynamicObject dyn = QueryServiceHelper.queryOne("fcs_risk_log", "id,riskscreen", new QFilter("id", "=", billList.getFocusRowPkId()).toArray());
        openFormByField(fieldName, dyn);
    }

    private void openFormByField(String fieldName, DynamicObject log) {
        if (RISKSCREEN_NUMBER.equals(fieldName)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("fcs_riskscreening");
            // riskscreen holds the id of the screening record to open.
            parameter.setPkId(log.getLong("riskscreen"));
            this.getView().showForm(parameter);
        } else if ("execstatus".equals(fieldName)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fcs_riskbill_log");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            // Bill logs are tied to this execution log through risklogid.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("risklogid","=",log.getLong("id")));
            this.getView().showForm(parameter);
        }
    }
}
