// Stand-in for the host platform: the event in which a form's plug-in may give the form an entity type of its own (fields added when the form opens).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        super(originalEntityType);
    }

    /** The type of the form's metadata. */
    public MainEntityType getOriginalEntityType() {
        return (MainEntityType) getSource();
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    /** The type the form opens with instead of its metadata's. */
    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
