package kd.tmc.fcs.common.model;

/**
 * One parameter definition and its current value.
 */
public class ParamEntryBean {

    private String number;

    private String paramval;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }
}
