// Stand-in for the host platform: the edit of a combo field; the items put on it are recorded.
package kd.bos.form.field;

import java.util.List;

import host.Records;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        Records.add("combo " + getKey() + ": " + items);
    }
}
