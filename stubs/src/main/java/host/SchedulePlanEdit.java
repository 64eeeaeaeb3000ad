// Stand-in for the host platform: the scheduler's plan editor as business forms embed it (frombiz): defaults of a new plan, and the plan's job made from the caller's parameters when a plan without one is saved.
package host;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Custom parameters: schedulename (the new plan's name); taskname, tasknumber, taskdefineid (an sch_taskdefine pk),
 * executor (a user id) and paramjsonstr (the job's parameters) for the job. A new plan starts today, repeats daily
 * and ends a year later.
 */
public class SchedulePlanEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter p = getView().getFormShowParameter();
        Date start = Dates.today();
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.add(Calendar.YEAR, 1);
        getModel().setValue("name", p.getCustomParam("schedulename"));
        getModel().setValue("starttime", start);
        getModel().setValue("endtime", c.getTime());
        getModel().setValue("repeatmode", "d");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof AbstractOperate) || !"save".equals(((AbstractOperate) args.getSource()).getOperateKey())
                || getModel().getValue("job") != null) {
            return;
        }
        FormShowParameter p = getView().getFormShowParameter();
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("number", p.getCustomParam("tasknumber"));
        job.set("name", p.getCustomParam("taskname"));
        job.set("params", p.getCustomParam("paramjsonstr"));
        job.set("taskclassname", p.getCustomParam("taskdefineid"));
        job.set("runbyuser", p.getCustomParam("executor"));
        SaveServiceHelper.save(new DynamicObject[]{job});
        getModel().setValue("job", job.getPkValue());
    }
}
