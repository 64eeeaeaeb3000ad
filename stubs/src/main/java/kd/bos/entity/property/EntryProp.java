// Stand-in for the host platform: an entry (or sub-entry) of an entity; its value is the collection of rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
        setDisplayName(itemType.getDisplayName());
    }

    public EntryType getItemType() {
        return itemType;
    }
}
