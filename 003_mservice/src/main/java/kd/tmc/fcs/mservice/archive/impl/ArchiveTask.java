/*
 * Moves records of the configured source entity into archive records in batches and then deletes
 * the originals. run() asks getData for up to 1000 ids that match a cutoff date and an optional
 * saved filter, and loads the full records for them. It passes those records to the data transfer,
 * which builds the archive copies. The copies are saved and the sources are deleted in one new
 * transaction per batch. The progress handler is told when the task starts, the size of each
 * committed batch, and whether the task finished or failed.
 */
package kd.tmc.fcs.mservice.archive.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 流水归档任务
 */
public class ArchiveTask implements Runnable {

    /**
     * Maximum number of ids fetched per query, so this is also the largest batch committed in one
     * transaction.
     */
    private static final int ARCHIVE_DATA_LIMIT = 1000;
    private final DynamicObject setting;
    private final ArchiveDataTransfer dataTransfer;
    private final ArchiveProgressHandler progressHandler;


    public ArchiveTask(DynamicObject setting) {
        this.setting = setting;
        this.dataTransfer = new ArchiveDataTransfer(setting);
        this.progressHandler = new ArchiveProgressHandler(setting, null);
    }

    @Override
    public void run() {
        progressHandler.start();
        // Each committed batch deletes its own source rows, so the next getData call returns rows
        // not yet archived. The loop ends on the first empty query or the first failed batch.
        while (true) {
            List<DynamicObject> dataList = getData();
            if (CollectionUtils.isEmpty(dataList)) {
                progressHandler.finish();
                return;
            }
            Exception exception = null;
            // requiresNew gives every batch its own transaction. A failure rolls back only the
            // current batch's save and delete, and earlier batches stay committed.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    //流水转移转存
                    List<DynamicObject> archiveData = dataTransfer.transfer(dataList);
                    //插入转存数据
                    SaveServiceHelper.save(archiveData.toArray(new DynamicObject[archiveData.size()]));
                    // The delete uses the entity type of the first loaded record. The empty check
                    // above ensures that record exists.
                    Object[] idArr = dataList.stream().map(DataEntityBase::getPkValue).toArray();
                    //删除源数据
                    DeleteServiceHelper.delete(dataList.get(0).getDataEntityType(), idArr);
                } catch (Exception e) {
                    // Marking rollback undoes the archive insert when the source delete fails, so
                    // a batch is never half applied.
                    tx.markRollback();
                    exception = e;
                }
            }
            // Failure is reported after the transaction handle has closed, and the task stops
            // without retrying the batch.
            if (exception != null) {
                progressHandler.fail(exception);
                return;
            }
            progressHandler.updateProgress(dataList.size());
        }
    }

    /**
     * Queries only ids first, capped at ARCHIVE_DATA_LIMIT, and then loads the full source records
     * by those ids. It returns an immutable empty list when nothing matches.
     */
    private List<DynamicObject> getData() {
        String srcType = setting.getString("srctype.id");
        DynamicObjectCollection dataIdArr = QueryServiceHelper.query(srcType, "id", getFilter(), null, ARCHIVE_DATA_LIMIT);
        if (dataIdArr.size() > 0) {
            Object[] idArr = dataIdArr.stream().map(s -> s.get("id")).toArray();
            DynamicObject[] dataArr = TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType(srcType));
            return Arrays.asList(dataArr);
        }
        return Collections.emptyList();
    }

    /**
     * Builds zero, one or two filters: a time cutoff when a day count is set, and the saved filter
     * condition when archivefilter_TAG is not empty.
     */
    private QFilter[] getFilter() {
        List<QFilter> filterList = new ArrayList<>(2);
        String timeProp = setting.getString("timeprop");
        Date archiveEndDate = getArchiveEndTime();
        if (archiveEndDate != null) {
            QFilter timeFilter = new QFilter(timeProp, "<", archiveEndDate);
            filterList.add(timeFilter);
        }
        String archiveFilterTag = setting.getString("archivefilter_TAG");
        if (StringUtils.isNotEmpty(archiveFilterTag)) {
            String srcType = setting.getString("srctype.id");
            // The setting stores the filter condition as JSON. It is deserialized and compiled
            // against the source entity's metadata into a QFilter.
            FilterCondition filter = SerializationUtils.fromJsonString(archiveFilterTag, FilterCondition.class);
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(srcType);
            FilterBuilder fb = new FilterBuilder(dataType, filter, true);
            fb.buildFilter(true);
            QFilter archiveFilter = fb.getQFilter();
            filterList.add(archiveFilter);
        }
        return filterList.toArray(new QFilter[0]);
    }

    /**
     * Returns the current time minus the configured number of days, keeping the time of day. A day
     * value of -1 means no cutoff and yields null. Example: day 30, run at 10:00 on the 31st of a
     * month, gives 10:00 on the 1st, so the "<" filter matches only records older than that.
     */
    private Date getArchiveEndTime() {
        Date archiveEndDate = null;
        int archiveDay = setting.getInt("day");
        if (archiveDay != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1 * archiveDay);
            archiveEndDate = calendar.getTime();
        }
        return archiveEndDate;
    }

}
