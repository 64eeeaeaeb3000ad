// Stand-in for the host platform: the workflow's custom event before a task is submitted (cancel stops the submit).
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgs extends CustomEventArgs {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeSubmitCustomEventArgs(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
