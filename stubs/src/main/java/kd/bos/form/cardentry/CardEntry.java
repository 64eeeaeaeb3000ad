// Stand-in for the host platform: an entry shown as cards; hiding parts of a card is recorded.
package kd.bos.form.cardentry;

import host.Records;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public String getEntryKey() {
        return getKey();
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        Records.add("visible " + getKey() + "[" + row + "] " + String.join(",", keys) + ": " + visible);
    }
}
