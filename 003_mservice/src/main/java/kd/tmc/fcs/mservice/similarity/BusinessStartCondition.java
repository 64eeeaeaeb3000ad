/*
 * Serializable pair of string conditions, a start condition and a check condition, with plain
 * getters and setters and no validation or defaults, so both stay null until set.
 */
package kd.tmc.fcs.mservice.similarity;

import java.io.Serializable;

public class BusinessStartCondition implements Serializable {

    private static final long serialVersionUID = 82845132939053025L;

    private String startCondition;

    private String checkCondition;

    public String getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(String startCondition) {
        this.startCondition = startCondition;
    }

    public String getCheckCondition() {
        return checkCondition;
    }

    public void setCheckCondition(String checkCondition) {
        this.checkCondition = checkCondition;
    }
}
