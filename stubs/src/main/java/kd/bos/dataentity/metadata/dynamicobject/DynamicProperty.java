// Stand-in for the host platform: a property, typed by its metadata kind, with its column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private int ordinal;
    private String alias;
    /** Metadata kind: text, mltext, largetext, integer, long, decimal, amount, boolean, date, datetime, combo, basedata, mulbasedata, entry, pk. */
    private final String kind;
    /** The value of the property on a new object (numbers default to zero). */
    private Object defaultValue;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    public Object getDefaultValue() {
        if (defaultValue == null) {
            switch (kind) {
                case "integer":
                    return 0;
                case "long":
                    return 0L;
                case "decimal":
                case "amount":
                    return BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "integer":
                return Integer.class;
            case "long":
            case "pk":
                return Long.class;
            case "decimal":
            case "amount":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            case "basedata":
                return DynamicObject.class;
            case "mulbasedata":
            case "entry":
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
