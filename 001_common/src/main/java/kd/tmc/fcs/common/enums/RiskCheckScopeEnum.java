package kd.tmc.fcs.common.enums;

/**
 * Check way of a diagnosis item (field checkway of fcs_riskdiagitem): against the bill's own
 * content, or against other (object) bills.
 */
public enum RiskCheckScopeEnum {

    OTHER("bill"),
    CONTENT("content");

    private final String value;

    RiskCheckScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
