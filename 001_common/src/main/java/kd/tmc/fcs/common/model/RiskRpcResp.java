package kd.tmc.fcs.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of one screening-item call: code "success" with the results, or "error" with the
 * message and an empty result list.
 */
public class RiskRpcResp implements Serializable {

    private static final long serialVersionUID = 3605198632441872219L;

    private String code;

    private String message;

    private List<RiskItemResult> resultList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<RiskItemResult> getResultList() {
        return resultList;
    }

    public void setResultList(List<RiskItemResult> resultList) {
        this.resultList = resultList;
    }
}
