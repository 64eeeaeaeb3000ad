// Stand-in for the host platform: the workflow's custom event that resumes a held-back submit.
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgsClosedCallBack extends CustomEventArgs {
    private static final long serialVersionUID = 1L;
    private boolean doSubmitTask;

    public BeforeSubmitCustomEventArgsClosedCallBack(IFormView view, String entityNumber, String pkId, String callBackId) {
        super(view);
    }

    public void setDoSubmitTask(boolean doSubmitTask) {
        this.doSubmitTask = doSubmitTask;
    }

    public boolean isDoSubmitTask() {
        return doSubmitTask;
    }
}
