/*
 * Drives a progress dialog for a risk-analysis task run by the scheduler, whose id, start time and
 * data type come from the form's custom parameters. afterCreateNewData sets the first state from
 * "showWay": "auto" shows an extraction message and a zero timer, while "click" checks the task at
 * once and may show the finished state. afterBindData starts the "progress" bar, and each tick
 * runs onProgress, which refreshes the elapsed time, moves the wizard through its steps by elapsed
 * seconds and polls the task. The model field "stepstatus" and the page-cache flag "excuteFinish"
 * carry state between ticks and the initial setup.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 实时预警进度条
 */
public class RiskRealProgressTaskPlugin extends AbstractBillPlugIn implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(RiskRealProgressTaskPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // Subscribes this plugin to the "progress" bar, so onProgress is called on each tick once
        // afterBindData starts the bar.
        ProgressBar bar = this.getView().getControl("progress");
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The close button stays hidden until the task is seen as finished; both finishing paths
        // then hide "btnasync" and show "btnclose".
        this.getView().setVisible(false,"btnclose");
        Label label=this.getControl("labelap");
        Map<String,Object> customParams= this.getView().getFormShowParameter().getCustomParams();
        String showWay=(String)customParams.get("showWay");
        Object dataType=customParams.get("datatype");
        // Any "showWay" other than "auto" or "click" leaves the label, timer and wizard at their
        // form defaults.
        if("auto".equals(showWay)){
            Object orgInfo=customParams.get("orgInfo");
            Object startDate=customParams.get("startdate");
            Object endDate=customParams.get("enddate");
            label.setText(String.format(ResManager.loadKDString("：抽取%1$s在“%2$s~%3$s”日期范围的%4$s数据",
                    "RiskRealProgressTaskPlugin_0", "tmc-fcs-formplugin"
                    ),orgInfo,startDate,endDate,dataType));
            Label time=this.getControl("time");
            time.setText("00:00");
            //记录开始执行时间
            this.getPageCache().put("recordStartTime", "true");
        }
        else if("click".equals(showWay)){
            // Without a task id nothing is queried here, and onProgress also returns at once, so
            // the dialog stays in its initial state.
            String taskId=(String)customParams.get("taskId");
            if(EmptyUtil.isEmpty(taskId)){
                return;
            }
            TaskInfo taskInfo= ScheduleServiceHelper.queryTask(taskId);
            // The task data is read as a JSON map, and a "status" of "1" counts as done; an empty
            // data string falls to the else branch and shows step 2.
            String taskInfoData=taskInfo.getData();
            if(EmptyUtil.isNoEmpty(taskInfoData)){
                Map<String,Object> resultData= (Map<String, Object>) SerializationUtils.fromJsonString(taskInfoData,Map.class);
                String status=(String)resultData.get("status");
                if("1".equals(status)){
                    this.getView().setVisible(false,"btnasync");
                    this.getView().setVisible(true,"btnclose");
                    String startTime=(String)customParams.get("startTime");
                    // One second is added to the task end time before computing the duration, e.g.
                    // start "1000" and end 4500 give 5500 ms, shown as "00:05" instead of "00:04".
                    long endTime=taskInfo.getEndTime()+1000L;
                    this.calTimeCost(startTime,endTime);
                    // "excuteFinish" stops onProgress from overwriting this fixed duration, and
                    // "stepstatus" 3 makes later ticks treat the task as finished.
                    this.getPageCache().put("excuteFinish", "true");
                    this.getModel().setValue("stepstatus",3);
                    this.setViewByStep(4);
                    label.setText(ResManager.loadKDString("：%s数据分析完成",
                            "RiskRealProgressTaskPlugin_3", "tmc-fcs-formplugin"
                            ,dataType));
                    Image image=this.getControl("imageap");
                    image.setUrl("/kingdee/tmc/images/pc/icon/lable/zjy_risk.png");
                }
            }
            else {
                // Step 2 is the analysis step, shown while the task has not yet written result
                // data.
                this.setViewByStep(2);
                label.setText(ResManager.loadKDString("：智能算法计算分析（财务大模型）%s数据",
                        "RiskRealProgressTaskPlugin_2", "tmc-fcs-formplugin"
                        ,dataType));
            }
        }



    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getControl("progress");
        bar.start();
    }

    /**
     * The wizard takes its step as a map under "currentStep"; this class uses steps 1 to 4.
     */
    private void setViewByStep(int steps){
        Wizard wizard = this.getControl("wizardap");
        Map<String, Object> currentStepMap = Collections.singletonMap("currentStep", steps);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        Map<String,Object> customParams= this.getView().getFormShowParameter().getCustomParams();
        String taskId=(String)customParams.get("taskId");
        if(EmptyUtil.isEmpty(taskId)){
            return;
        }
        String startTime=(String)customParams.get("startTime");
        // The timer label follows the wall clock until "excuteFinish" is set by the completed-task
        // branch.
        if(this.getPageCache().get("excuteFinish")==null){
            this.calTimeCost(startTime,System.currentTimeMillis());
        }
        Label label=this.getControl("labelap");
        Object dataType=customParams.get("datatype");
        // Example: start "1000" and now 6500 give 5500 ms, truncated to 5 seconds, which selects
        // step 2 below.
        int costSecounds=this.calSecoundsBetween(startTime,System.currentTimeMillis());
        // The checks use exact seconds, so steps 1 and 2 are set only on a tick that falls inside
        // that second; if no tick does, the label keeps its previous text.
        if(costSecounds==2){
            this.setViewByStep(1);
            label.setText(ResManager.loadKDString("：%s数据特征提取，进行多特征召回",
                    "RiskRealProgressTaskPlugin_1", "tmc-fcs-formplugin"
                    ,dataType));
        }
        else if(costSecounds==5){
            this.setViewByStep(2);
            label.setText(ResManager.loadKDString("：智能算法计算分析（财务大模型）%s数据",
                    "RiskRealProgressTaskPlugin_2", "tmc-fcs-formplugin"
                    ,dataType));

        }
        if((costSecounds>5)){
            // "stepstatus" is 3 only after a poll below, or the completed-task branch, has seen
            // status "1", so the final step comes one tick after completion is detected.
            int step=(Integer) this.getModel().getValue("stepstatus");
            if(step==3){
                try {
                    // The handler waits one second on this tick before switching to step 4 and
                    // full progress.
                    Thread.sleep(1000L);
                    this.setViewByStep(4);
                    label.setText(ResManager.loadKDString("：%s数据分析完成",
                            "RiskRealProgressTaskPlugin_3", "tmc-fcs-formplugin"
                            ,dataType));
                    Image image=this.getControl("imageap");
                    image.setUrl("/kingdee/tmc/images/pc/icon/lable/zjy_risk.png");
                    e.setProgress(100);
                    this.getView().setVisible(false,"btnasync");
                    this.getView().setVisible(true,"btnclose");
                }
                catch (InterruptedException ex){
                    logger.error("RiskRealProgressTaskPlugin error" +ex);
                }
            }
            // The task is polled on every tick after five seconds; the step!=3 check keeps a
            // finished result from being applied again.
            TaskInfo taskInfo= ScheduleServiceHelper.queryTask(taskId);
            String taskInfoData=taskInfo.getData();
            if(EmptyUtil.isNoEmpty(taskInfoData) && step!=3){
                Map<String,Object> resultData= (Map<String, Object>) SerializationUtils.fromJsonString(taskInfoData,Map.class);
                String status=(String)resultData.get("status");
                if("1".equals(status)){
                    this.setViewByStep(3);
                    this.getModel().setValue("stepstatus",3);
                }
            }
        }

    }

    private void calTimeCost(String startTime,long endTime){
        Label time=this.getControl("time");
        // Example: start "0" and end 125000 give 125 seconds, that is 2 minutes and 5 seconds,
        // shown as "02:05".
        long millis=endTime-Long.parseLong(startTime);
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        String formattedDuration = String.format("%02d:%02d", minutes, remainingSeconds);
        time.setText(formattedDuration);
    }

    private int calSecoundsBetween(String startTime,long endTime){
        long millis=endTime-Long.parseLong(startTime);
        long seconds = millis / 1000;
        // Seconds are truncated toward zero; a count outside the int range makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(String.valueOf(seconds));
    }
}
