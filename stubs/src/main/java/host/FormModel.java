// Stand-in for the host platform: the data model of a view: one data object of the form's entity, a current row per entry, change events.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormModel extends AbstractFormDataModel implements IBillModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    /** Entry name to the name of the entry it sits in (null for an entry of the head). */
    private final Map<String, String> entryParents = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;

    public FormModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
        for (EntityType t : type.getAllEntities().values()) {
            if (t instanceof EntryType) {
                entryParents.put(t.getName(), t.getParent() instanceof EntryType ? t.getParent().getName() : null);
            }
        }
    }

    /** Replaces the data object (after a reload). */
    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * This stub ignores the flag, while the platform's data model records whether its data has
     * changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    public boolean isEntry(String key) {
        return entryParents.containsKey(key);
    }

    /** The entry a sub-entry sits in, or null for an entry of the head. */
    public String parentEntryOf(String entry) {
        return entryParents.get(entry);
    }

    /** The entry a field sits in, or null for a head field (or an unknown name). */
    public String entryOf(String prop) {
        IDataEntityProperty p = type.findProperty(prop);
        if (p == null || p instanceof EntryProp || p.getParent() == type) {
            return null;
        }
        return p.getParent().getName();
    }

    // ---- values

    @Override
    public Object getValue(String prop) {
        return getValue(prop, -1, -1);
    }

    @Override
    public Object getValue(String prop, int row) {
        return getValue(prop, row, -1);
    }

    @Override
    public Object getValue(String prop, int row, int parentRow) {
        if (isEntry(prop)) {
            return getEntryEntity(prop);
        }
        DynamicObject target = target(prop, row, parentRow);
        return target == null ? null : target.get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        setValue(prop, value, -1, -1);
    }

    @Override
    public void setValue(String prop, Object value, int row) {
        setValue(prop, value, row, -1);
    }

    @Override
    public void setValue(String prop, Object value, int row, int parentRow) {
        IDataEntityProperty p = type.findProperty(prop);
        if (p == null || p instanceof EntryProp) {
            throw new IllegalArgumentException("No field " + prop + " in " + type.getName());
        }
        DynamicObject target = target(prop, row, parentRow);
        String entry = entryOf(prop);
        if (target == null) {
            throw new IllegalArgumentException("No row " + row + " in entry " + entry + " of " + type.getName());
        }
        Object newValue = convert((DynamicProperty) p, value);
        Object oldValue = target.get(prop);
        target.set(prop, newValue);
        if (!same(oldValue, newValue) && initLevel == 0) {
            int index = entry == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(index, newValue)}));
        }
    }

    /** The head, or the entry row the field is read from or written to; null when that row does not exist. */
    private DynamicObject target(String prop, int row, int parentRow) {
        String entry = entryOf(prop);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rowsOf(entry, parentRow);
        int index = row >= 0 ? row : currentIndex(entry, rows);
        return rows != null && index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The rows of an entry; a sub-entry's rows are those of the given (or current) parent row. */
    private DynamicObjectCollection rowsOf(String entry, int parentRow) {
        String parent = entryParents.get(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parentRows = rowsOf(parent, -1);
        int index = parentRow >= 0 ? parentRow : currentIndex(parent, parentRows);
        if (parentRows == null || index < 0 || index >= parentRows.size()) {
            return null;
        }
        return parentRows.get(index).getDynamicObjectCollection(entry);
    }

    private int currentIndex(String entry, DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return -1;
        }
        int index = currentRows.getOrDefault(entry, 0);
        return Math.max(0, Math.min(index, rows.size() - 1));
    }

    // ---- entries

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentIndex(entryKey, rowsOf(entryKey, -1));
    }

    /** Makes a row the current row of an entry (the current rows of its sub-entries start over). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
        for (Map.Entry<String, String> e : entryParents.entrySet()) {
            if (entryKey.equals(e.getValue())) {
                currentRows.remove(e.getKey());
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (rows == null) {
            EntityType entryType = type.getAllEntities().get(entryKey);
            return new DynamicObjectCollection(entryType);
        }
        return rows;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = existingRows(entryKey);
        rows.addNew();
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = existingRows(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = existingRows(entryKey);
        EntityType entryType = type.getAllEntities().get(entryKey);
        int[] indexes = new int[values.getRows().size()];
        for (int r = 0; r < indexes.length; r++) {
            DynamicObject row = rows.addNew();
            Object[] cells = values.getRows().get(r);
            for (int i = 0; i < values.getFields().size() && i < cells.length; i++) {
                String field = values.getFields().get(i);
                IDataEntityProperty p = entryType.getOwnProperty(field);
                row.set(field, p == null ? cells[i] : convert((DynamicProperty) p, cells[i]));
            }
            indexes[r] = rows.size() - 1;
        }
        return indexes;
    }

    private DynamicObjectCollection existingRows(String entryKey) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (rows == null) {
            throw new IllegalArgumentException("No entry " + entryKey + " (or no current row of its parent) in " + type.getName());
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (rows != null) {
            rows.clear();
        }
        setEntryCurrentRowIndex(entryKey, 0);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = existingRows(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        int current = currentRows.getOrDefault(entryKey, 0);
        if (current > row) {
            currentRows.put(entryKey, current - 1);
        }
    }

    // ---- conversion

    /** A value as the field keeps it: basedata by pk loaded, multi-basedata as rows, numbers, dates and texts typed. */
    static Object convert(DynamicProperty p, Object v) {
        String kind = p.getKind();
        if (p instanceof MulBasedataProp) {
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                    && ((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid")) {
                return v;
            }
            List<Object> items = new ArrayList<>();
            if (v instanceof Collection) {
                items.addAll((Collection<?>) v);
            } else if (v instanceof Object[]) {
                items.addAll(Arrays.asList((Object[]) v));
            } else if (v != null && !v.toString().trim().isEmpty()) {
                for (String s : v.toString().split(",")) {
                    items.add(s.trim());
                }
            }
            return Store.toMulBasedata((MulBasedataProp) p, items);
        }
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            if (Orm.isEmptyPk(v)) {
                return null;
            }
            String ref = ((BasedataProp) p).getBaseEntityId();
            return Store.loadReference(ref, EntityMetadataCache.getDataEntityType(ref).toPk(v));
        }
        if (v == null) {
            return "boolean".equals(kind) ? Boolean.FALSE : null;
        }
        switch (kind) {
            case "boolean":
                return DynamicObject.toBoolean(v);
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : blank(v) ? null : (Object) Integer.valueOf(v.toString().trim());
            case "long":
                return blank(v) ? null : (Object) DynamicObject.toLong(v);
            case "pk":
                return p.getParent() instanceof EntityType ? ((EntityType) p.getParent()).toPk(v) : (Object) DynamicObject.toLong(v);
            case "decimal":
            case "amount":
                return v instanceof BigDecimal ? v : blank(v) ? null : new BigDecimal(v.toString().trim());
            case "date":
            case "datetime":
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                return blank(v) ? null : Dates.parse(v.toString());
            case "text":
            case "largetext":
            case "mltext":
            case "combo":
                return v instanceof String ? v : v instanceof Map || v instanceof List ? JSON.toJSONString(v) : v.toString();
            default:
                return v;
        }
    }

    private static boolean blank(Object v) {
        return v.toString().trim().isEmpty();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            Object pa = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            Object pb = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            return Objects.equals(pa, pb);
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return pks((DynamicObjectCollection) a).equals(pks((DynamicObjectCollection) b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a == null && "".equals(b) || "".equals(a) && b == null) {
            return true;
        }
        return Objects.equals(a, b);
    }

    private static List<String> pks(DynamicObjectCollection rows) {
        List<String> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(String.valueOf(row.get("fbasedataid_id")));
        }
        return pks;
    }
}
