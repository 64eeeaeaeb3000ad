// Stand-in for the host platform: a label; its text is recorded.
package kd.bos.form.control;

import host.Records;

public class Label extends Control {
    public void setText(String text) {
        Records.add("text " + getKey() + ": " + text);
    }
}
