package kd.tmc.fcs.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter definitions of one business operation or scheduled job. The dynamic field of a
 * parameter on the parameter form is named uniqueKey + parameter number.
 */
public class DynamicParamBean {

    private String uniqueKey;

    private List<ParamEntryBean> params = new ArrayList<>(10);

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public List<ParamEntryBean> getParams() {
        return params;
    }

    public void setParams(List<ParamEntryBean> params) {
        this.params = params;
    }
}
