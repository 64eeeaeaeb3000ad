// Replacement of the maker's library: the log bean of one suspect-repeat check, with the repeats found.
package kd.tmc.fbp.common.log.bean;

import java.util.List;

public class SuspectRepeatLog extends BaseLog {
    private Long repeatSet;
    private List<SuspectRepeatDetail> detailList;

    /** The pk of the fcs_suspectset scheme. */
    public Long getRepeatSet() {
        return repeatSet;
    }

    public void setRepeatSet(Long repeatSet) {
        this.repeatSet = repeatSet;
    }

    /** Null until set. */
    public List<SuspectRepeatDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SuspectRepeatDetail> detailList) {
        this.detailList = detailList;
    }
}
