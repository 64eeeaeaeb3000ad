package kd.tmc.fcs.common.enums;

/**
 * Control type of a suspect-repeat setting (field ctrltype of fcs_suspectset and fcs_suspectbill).
 */
public enum SuspectCtrlTypeEnum {

    LANDING("landing");

    private final String value;

    SuspectCtrlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
