// Stand-in for the host platform: the workflow's approval page: shows the bill under approval and submits the approval unless a plug-in holds it back.
package host;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

/**
 * The page's own behaviour (form wf_approvalpage; custom parameters billentity, billpk and bizIdentifyKey): it shows
 * the bill in its panel "billpanel" and keeps the bill page's id ("billPageId") and the business key
 * ("bizIdentifyKey") in its page cache. Its item "submit" sends BeforeSubmitCustomEventArgs to the page's plug-ins and
 * submits unless one cancels; a BeforeSubmitCustomEventArgsClosedCallBack asking to submit submits again.
 */
public class WorkflowApprovalPage extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId((String) param.getCustomParam("billentity"));
        bill.setPkId(param.getCustomParam("billpk"));
        bill.setStatus(OperationStatus.VIEW);
        bill.getOpenStyle().setShowType(ShowType.InContainer);
        bill.getOpenStyle().setTargetKey("billpanel");
        getView().showForm(bill);
        getPageCache().put("billPageId", bill.getPageId());
        if (param.getCustomParam("bizIdentifyKey") != null) {
            getPageCache().put("bizIdentifyKey", String.valueOf(param.getCustomParam("bizIdentifyKey")));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("submit".equals(evt.getItemKey())) {
            submit();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (e instanceof BeforeSubmitCustomEventArgsClosedCallBack && ((BeforeSubmitCustomEventArgsClosedCallBack) e).isDoSubmitTask()) {
            submit();
        }
    }

    private void submit() {
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(getView());
        getView().getService(FormViewPluginProxy.class).fireCustomEvent(args);
        Records.add(args.isCancel() ? "approval not submitted" : "approval submitted");
    }
}
