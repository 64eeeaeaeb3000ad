// Stand-in for the host platform: a progress bar; the runner's "click" on it is one tick sent to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Records;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void start() {
        Records.add("progress " + getKey() + ": started");
    }
}
