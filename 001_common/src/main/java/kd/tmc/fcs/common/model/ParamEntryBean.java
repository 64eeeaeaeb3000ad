package kd.tmc.fcs.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One parameter definition and its current value: its caption, whether it must be entered, and for a
 * combo parameter its items (value to caption); other parameters have none.
 */
public class ParamEntryBean {

    private String number;

    private String name;

    private boolean mustInput;

    private String paramval;

    private Map<String, String> comboItems = new LinkedHashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public void setComboItems(Map<String, String> comboItems) {
        this.comboItems = comboItems;
    }
}
