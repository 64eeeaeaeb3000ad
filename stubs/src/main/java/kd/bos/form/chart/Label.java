// Stand-in for the host platform: the label settings of a chart series.
package kd.bos.form.chart;

public class Label {
    private boolean show;
    private String formatter;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
