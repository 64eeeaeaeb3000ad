// Stand-in for the host platform: a click on a hyperlink cell of an entry field in a list (the row's pk and entry pk).
package kd.bos.form.events;

import java.util.EventObject;

public class EntryHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Object pk;
    private final transient Object entryPk;

    public EntryHyperLinkClickEvent(Object source, Object pk, Object entryPk) {
        super(source);
        this.pk = pk;
        this.entryPk = entryPk;
    }

    public Object getPk() {
        return pk;
    }

    public Object getEntryPk() {
        return entryPk;
    }
}
