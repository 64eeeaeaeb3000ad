package kd.tmc.fcs.mservice.archive.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * Records the progress of one archive run on its setting (fcs_archivesetting): archivestatus
 * running / finished / failed, archivecount the rows archived so far, archivemessage the error
 * of a failed run. Each step saves the setting record anew. The second constructor argument
 * (the id of the scheduled task running the archive) is not used; the archive task passes null.
 */
public class ArchiveProgressHandler {

    private final Object settingId;

    private int archiveCount;

    public ArchiveProgressHandler(DynamicObject setting, String taskId) {
        this.settingId = setting.getPkValue();
    }

    public void start() {
        archiveCount = 0;
        save("running", null);
    }

    public void updateProgress(int archivedCount) {
        archiveCount += archivedCount;
        save("running", null);
    }

    public void finish() {
        save("finished", null);
    }

    public void fail(Exception e) {
        save("failed", ExceptionUtils.getExceptionStackTraceMessage(e));
    }

    private void save(String status, String message) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(settingId, "fcs_archivesetting");
        setting.set("archivestatus", status);
        setting.set("archivecount", archiveCount);
        setting.set("archivemessage", message);
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }
}
