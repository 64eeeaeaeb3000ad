// Stand-in for the host platform: a data object typed by entity metadata, with dotted paths and converting getters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONAware;

import host.Json;
import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject extends DataEntityBase implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("row") : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            String kind = ((DynamicProperty) p).getKind();
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
            } else if (p instanceof MulBasedataProp) {
                values.put(p.getName(), new DynamicObjectCollection(Store.mulRowType((MulBasedataProp) p)));
            } else if ("pk".equals(kind)) {
                boolean stringPk = this.type instanceof EntityType && ((EntityType) this.type).isStringPk();
                values.put(p.getName(), stringPk ? null : 0L);
            } else if (((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        // This stub always reads the value under the fixed name "id", unlike the platform's
        // DynamicObject, which reads the property its entity type marks as primary key.
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getOwnProperty(name) != null;
    }

    /** The value of a property, or of a dotted path through references; null when not defined. */
    public Object get(String name) {
        // A name that is neither a property of the type, a stored value nor a dotted path gives
        // null in this stub, while the platform's DynamicObject throws for a property its type
        // does not define.
        IDataEntityProperty prop = type.getOwnProperty(name);
        if (prop != null) {
            return resolve(prop);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equals(rest) && !(head instanceof DynamicObjectCollection) ? head : null;
    }

    private Object resolve(IDataEntityProperty prop) {
        Object v = values.get(prop.getName());
        if (prop instanceof MulBasedataProp && !(v instanceof DynamicObjectCollection)) {
            v = Store.toMulBasedata((MulBasedataProp) prop, v);
            values.put(prop.getName(), v);
        } else if (prop instanceof BasedataProp && !(prop instanceof MulBasedataProp)
                && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = Store.loadReference(((BasedataProp) prop).getBaseEntityId(), v);
            if (ref != null) {
                values.put(prop.getName(), ref);
            }
            return ref;
        }
        return v;
    }

    public void set(String name, Object value) {
        // Any name is stored here without a check against the type, while the platform's
        // DynamicObject rejects a property name its type does not define.
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            IDataEntityProperty prop = type.getOwnProperty(name);
            return prop != null && BigDecimal.class.equals(prop.getPropertyType()) ? BigDecimal.ZERO : null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof Number ? new Date(((Number) v).longValue()) : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** The raw values by property name (references as stored), for the store and the runner. */
    public Map<String, Object> getValues() {
        return values;
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    @Override
    public String toJSONString() {
        return Json.write(this);
    }

    @Override
    public String toString() {
        return type.getName() + Json.write(this);
    }
}
