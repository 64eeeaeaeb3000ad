// Stand-in for the host platform: an entity or entry type with fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    /** Column of the pk: fid for a main entity, fentryid for an entry, fdetailid for a sub-entry. */
    private String pkColumn = "fid";
    /** Column pointing at the parent row: fid for an entry, fentryid for a sub-entry. */
    private String parentColumn;

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type itself, by name (entries and the pk left out; an entry type's seq is one of them). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** Whether the pk is a text (only a main entity's can be); else a long. */
    public boolean isStringPk() {
        return false;
    }

    /** A pk value as this type keeps it: its text for a text pk, else a long. */
    public Object toPk(Object pk) {
        return isStringPk() ? pk.toString() : (Object) DynamicObject.toLong(pk);
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
