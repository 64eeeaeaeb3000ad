package kd.tmc.fcs.formplugin.task.risk;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * Click on the background task of a real-time screening (the event's source is the task's
 * JobFormInfo, the view the risk trade platform that started it): reopens the progress window of
 * the task (showWay "click") with the screening settings of the job, unless the page already shows
 * one (page cache "alreadyShowTask"); the flag is kept while the window is open.
 */
public class RiskRealProgressClick extends AbstractFormPlugin {

    private static final String SHOWN = "alreadyShowTask";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        JobFormInfo jobFormInfo = (JobFormInfo) evt.getSource();
        IPageCache pageCache = this.getView().getPageCache();
        if ("true".equals(pageCache.get(SHOWN))) {
            return;
        }
        FormShowParameter sp = new FormShowParameter();
        sp.setCloseCallBack(new CloseCallBack(this, "fcs_real_progresstask"));
        RiskServiceHelper.showRealProgressTask(this.getView(), sp, jobFormInfo.getJobInfo().getParams(), "click",
                jobFormInfo.getTaskId());
        pageCache.put(SHOWN, "true");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("fcs_real_progresstask".equals(e.getActionId())) {
            this.getView().getPageCache().remove(SHOWN);
        }
    }
}
