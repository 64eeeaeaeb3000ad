// Stand-in for the host platform: captions of entity properties for pickers ("Entry.Field" or "Field").
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class EntityParseHelper {

    private EntityParseHelper() {
    }

    /** The caption of a property named "field" or "entry.field"; the name itself when the entity has no such property. */
    public static String buildPropFullCaption(MainEntityType type, String propName) {
        IDataEntityProperty p = type.findProperty(propName);
        return p == null ? propName : buildPropFullCaption(p);
    }

    /** The field's caption, after its entry's caption when it sits in an entry. */
    public static String buildPropFullCaption(IDataEntityProperty p) {
        String caption = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
        IDataEntityType parent = p.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            return caption;
        }
        DynamicObjectType entryType = (DynamicObjectType) parent;
        String entry = entryType.getDisplayName() == null ? entryType.getName() : entryType.getDisplayName().getLocaleValue();
        return entry + "." + caption;
    }

    /** Every field of the stand-in can take part in a conversion. */
    public static boolean isSupportConvField(MainEntityType type, IDataEntityProperty p) {
        return true;
    }
}
