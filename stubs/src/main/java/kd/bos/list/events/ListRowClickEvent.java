// Stand-in for the host platform: a click on a row of a list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    public ListRowClickEvent(Object source) {
        super(source);
    }
}
