// Stand-in for the host platform: a pie series (its name and slices; the style settings are not kept).
package kd.bos.form.chart;

import java.util.Arrays;

public class PieSeries {
    private final String name;
    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) {
        this.name = name;
    }

    public void setType(ChartType type) {
    }

    public void setLabel(Label label) {
    }

    public void setPropValue(String key, Object value) {
    }

    public void setRadius(String inner, String outer) {
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
