// Stand-in for the host platform: the description of a job to dispatch.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Keeps only the task class and parameters; every other setter drops its value, unlike the
 * platform.
 */
public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public void setName(String name) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setRunByOrgId(long runByOrgId) {
    }

    public void setRunByLang(Lang runByLang) {
    }

    public void setAppId(String appId) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
