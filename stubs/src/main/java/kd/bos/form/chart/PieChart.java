// Stand-in for the host platform: a pie chart; refresh records its series; the runner's "click <key> <slice>" clicks a slice.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import host.Records;
import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();

    public void createSeries(String name) {
    }

    public void clearData() {
        series.clear();
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public void refresh() {
        Records.add("chart " + getKey() + ": " + (series.isEmpty() ? "empty" : series.toString()));
    }
}
