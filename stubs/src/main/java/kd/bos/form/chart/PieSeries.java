// Stand-in for the host platform: a pie series (its name and slices; the style settings are kept).
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PieSeries {
    private final String name;
    private ChartType type;
    private Label label;
    private final Map<String, Object> props = new HashMap<>();
    private String innerRadius;
    private String outerRadius;
    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) {
        this.name = name;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setRadius(String inner, String outer) {
        this.innerRadius = inner;
        this.outerRadius = outer;
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
