// Stand-in for the host platform: a property, typed by its metadata kind, with its column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private int ordinal;
    private String alias;
    /** Metadata kind: text, mltext, largetext, integer, long, decimal, amount, boolean, date, datetime, combo, basedata, mulbasedata, entry, pk. */
    private String kind = "text";
    /** The value of the property on a new object (numbers default to zero). */
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
                    return java.math.BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        return "long".equals(kind) ? (Object) ((Number) defaultValue).longValue()
                : "decimal".equals(kind) || "amount".equals(kind) ? new java.math.BigDecimal(defaultValue.toString())
                : "boolean".equals(kind) ? (Object) Boolean.valueOf(defaultValue.toString()) : defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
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
                return java.math.BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return java.util.Date.class;
            case "basedata":
                return kd.bos.dataentity.entity.DynamicObject.class;
            case "mulbasedata":
            case "entry":
                return kd.bos.dataentity.entity.DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
