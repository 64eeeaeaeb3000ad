package kd.tmc.fcs.common.enums;

/**
 * Screening result of a bill (field result of fcs_errordata).
 */
public enum RiskResultEnum {

    NORMAL_TRADE("normal"),
    SUSPECT_TRADE("suspect");

    private final String value;

    RiskResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
