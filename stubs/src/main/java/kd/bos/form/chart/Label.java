// Stand-in for the host platform: the label settings of a chart series (not kept).
package kd.bos.form.chart;

public class Label {
    public void setShow(boolean show) {
    }

    public void setFormatter(String formatter) {
    }
}
