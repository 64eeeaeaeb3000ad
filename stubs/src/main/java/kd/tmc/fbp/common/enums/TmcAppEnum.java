// Replacement of the maker's library: the treasury applications and their cloud.
package kd.tmc.fbp.common.enums;

/** In the stand-in an application's id is its number (bos_devportal_bizapp rows use the number as id). */
public enum TmcAppEnum {
    TMC("tmc", "tmc"),
    FCS("fcs", "fcs"),
    BEI("bei", "bei"),
    CAS("cas", "cas"),
    TR("tr", "tr");

    private final String value;
    private final String id;

    TmcAppEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
