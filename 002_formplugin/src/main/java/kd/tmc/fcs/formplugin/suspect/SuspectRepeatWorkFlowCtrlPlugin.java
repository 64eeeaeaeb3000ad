/*
 * Checks, before a workflow task is submitted, whether the business bill shown in the page cached
 * as "billPageId" has unconfirmed "landing" suspect records. If so it cancels the submit and opens
 * the suspect confirm form with those bill ids and executeOperate "workflow", as a floating form
 * or, with the "detail" style parameter, in a new tab. When that form closes with "operate" =
 * "confirm", closedCallBack sets a page-cache flag and fires a before-submit callback event with
 * submission requested. The flag is never cleared here, so later before-submit events skip the
 * check.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fcs.common.helper.FcsParameterHelper;

/**
 * <h1>工作流提交前若存在未确认的疑似重复单据，则弹出疑似重复确认界面</h1>
 */
public class SuspectRepeatWorkFlowCtrlPlugin extends AbstractFormPlugin {
    private final static Log logger = LogFactory.getLog(SuspectRepeatWorkFlowCtrlPlugin.class);
    private final String PAGECACHEKEY_CALLBACK = "SuspectRepeatWorkFlowCtrlPlugin_PageKey";
    private final String CALLBACKID = "SuspectRepeatWorkFlowCtrlPlugin_Callback";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e instanceof BeforeSubmitCustomEventArgs) {
            // Set only by closedCallBack after a confirm.
            String result = this.getPageCache().get(PAGECACHEKEY_CALLBACK);
            if (Boolean.parseBoolean(result)) {
                return;
            }
            BeforeSubmitCustomEventArgs be = (BeforeSubmitCustomEventArgs)e;
            String bizIdentifyKey = this.getPageCache().get("bizIdentifyKey");
            logger.info("业务标识-bizIdentifyKey:" + bizIdentifyKey);
            // The check runs only when the cached business key equals NEED_FCS_CONFIRM_FORM.
            if ("NEED_FCS_CONFIRM_FORM".equals(bizIdentifyKey)) {
                String pageId = this.getPageCache().get("billPageId");
                IFormView billPageView = this.getView().getViewNoPlugin(pageId);
                IDataModel billPageModel = billPageView.getModel();
                // The bill's primary key must be a Long for this cast.
                Long pkValue = (Long)billPageModel.getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("billid", QCP.equals, pkValue);
                qFilter.and("confirm", QCP.equals, false);
                qFilter.and("ctrltype", QCP.equals, "landing");
                DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity", qFilter.toArray());
                // One entry per suspect record, so a bill with two records gives [pk, pk].
                List<Long> dealids = suspectBills.stream().map(s -> s.getLong("billid")).collect(Collectors.toList());
                if (dealids.size() > 0) {
                    logger.info("dealids" + dealids);
                    be.setCancel(true);
                    FormShowParameter parameter = new FormShowParameter();
                    String style = FcsParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(),
                            RequestContext.get().getOrgId(),"suspectconfirmstyle");
                    parameter.setFormId("fcs_suspectconfirm_f7");
                    parameter.getOpenStyle().setShowType(ShowType.Floating);
                    // Any style other than "detail", including none, keeps the floating form.
                    if("detail".equals(style)){
                        parameter.setFormId("fcs_suspectconfirm");
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    }
                    parameter.setCustomParam("billid", dealids);
                    parameter.setCustomParam("executeOperate", "workflow");
                    // The entity is read from the first record only.
                    parameter.getCustomParams().put("billentity",suspectBills.get(0).getString("billentity"));
                    // The callback id lets closedCallBack recognise this form closing.
                    parameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID));
                    this.getView().showForm(parameter);
                }
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (null == e) {
            return;
        } else {
            String callBackId = e.getActionId();
            if (CALLBACKID.equals(callBackId)) {
                Object returnDataObject = e.getReturnData();
                if (null != returnDataObject) {
                    // The return data is the JSON map sent by the confirm form. Only its confirm
                    // path sets "operate", so closing without confirming leaves the submit
                    // cancelled.
                    Map<String,Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(),Map.class);
                    if ("confirm".equals(returnData.get("operate"))) {
                        // A new callback event with setDoSubmitTask(true), fired through the
                        // plugin proxy, asks the workflow to carry on with the submit. The flag is
                        // stored first so the re-entered check is skipped.
                        BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(this.getView(), (String)null, (String)null, (String)null);
                        args.setDoSubmitTask(true);
                        this.getPageCache().put(PAGECACHEKEY_CALLBACK, "true");
                        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
                        proxy.fireCustomEvent(args);
                    }
                }
            }

        }
    }

}
