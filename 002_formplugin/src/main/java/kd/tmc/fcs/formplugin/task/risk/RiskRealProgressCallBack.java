package kd.tmc.fcs.formplugin.task.risk;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Close callback of the background task of a real-time screening (action id
 * "background_actionid"): when the task closes, the risk trade platform that started it refreshes,
 * so its list, cards and pie show the new results.
 */
public class RiskRealProgressCallBack extends AbstractFormPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("background_actionid".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }
}
