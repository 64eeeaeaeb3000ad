// Stand-in for the host platform: the edit of a large text field; clicking it opens the text editor (recorded).
package kd.bos.form.field;

import host.Records;
import kd.bos.form.control.Control;

public class LargeTextEdit extends Control {
    public void click() {
        Records.add("text editor shown: " + getKey());
    }
}
