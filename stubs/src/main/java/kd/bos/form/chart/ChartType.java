// Stand-in for the host platform: the type of a chart series.
package kd.bos.form.chart;

public enum ChartType {
    pie
}
