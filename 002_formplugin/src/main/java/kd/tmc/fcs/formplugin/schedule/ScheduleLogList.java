/*
 * Runs the schedule summary log list. setFilter narrows it to one summary log when the list is
 * opened with a sumlogid parameter; otherwise, in the BEI or cbei app, it narrows it to the
 * schedules that pass the filter config. Clicks on the schedule number or execute status links are
 * taken over. The focused log record and the clicked entry's pk are read, and OpenBillHelper opens
 * the schedule or the operation detail log.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.helper.OpenBillHelper;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

public class ScheduleLogList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("schedule_number".equals(fieldName) || "executestatus".equals(fieldName)) {
            args.setCancel(true);
            // entryPk is the primary key of the clicked entry row, while id below is the header pk
            // of the focused row. Both go to the helper.
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentRow = billList.getCurrentSelectedRowInfo();
            Long entryPk = (Long) currentRow.getEntryPrimaryKeyValue();
            BillList billlistap = this.getControl("billlistap");
            Long id = (Long) billlistap.getFocusRowPkId();
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "fcs_schedule_log");
            openFormByField(fieldName, dyn, entryPk);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // sumlogid takes priority: when it is present, the app-based schedule restriction is not
        // added.
        if(customParams.containsKey("sumlogid")){
            e.getQFilters().add(new QFilter("id", "=", Long.valueOf(customParams.get("sumlogid").toString())));
        }else if(TmcAppEnum.BEI.getValue().equals(this.getView().getFormShowParameter().getAppId()) || "cbei".equals(this.getView().getFormShowParameter().getAppId())){
            Map<Object, DynamicObject> schedules = TmcDataServiceHelper.loadFromCache("fcs_schedule_proposal", new QFilter[]{ScheduleBussinessOperateHelper.getQFilterByFilterConfig()});
            e.getQFilters().add(new QFilter("schedule", "in", schedules.keySet()));
        }
    }

    /**
     * Field ids other than the two handled cases do nothing.
     */
    private void openFormByField(String fieldId, DynamicObject dyn, Long entryPk) {
        IFormView view = this.getView();
        switch (fieldId){
            case "schedule_number":
                OpenBillHelper.openSchema(view, dyn);
                break;
            case "executestatus":
                OpenBillHelper.openExecOperDetailLog(view, dyn, entryPk);
                break;
            default:;
        }

    }
}
