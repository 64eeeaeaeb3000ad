// Stand-in for the host platform: loads, saves and deletes whole data objects (head, multilingual, entry and sub-entry rows).
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class Orm {
    private Orm() {
    }

    /** The objects with the given pks, in that order; missing ones are left out. */
    public static List<DynamicObject> load(MainEntityType type, List<Object> pks) {
        List<DynamicObject> out = new ArrayList<>();
        if (type.getAlias() == null) {
            return out;
        }
        for (Object pk : pks) {
            List<DynamicObject> rows = rows(type, type.getPkColumn(), pk);
            if (!rows.isEmpty()) {
                out.add(rows.get(0));
            }
        }
        return out;
    }

    private static List<DynamicObject> rows(EntityType type, String keyColumn, Object key) {
        List<String> labels = new ArrayList<>();
        String order = type instanceof EntryType ? " order by fseq" : "";
        List<Object[]> data = Store.query("select * from " + type.getAlias() + " where " + keyColumn + " = ?" + order,
                new Object[]{key}, labels);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] values : data) {
            DynamicObject obj = new DynamicObject(type);
            Object pk = values[labels.indexOf(type.getPkColumn())];
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (p instanceof EntryProp) {
                    DynamicObjectCollection coll = obj.getDynamicObjectCollection(p.getName());
                    coll.addAll(rows(((EntryProp) p).getItemType(), ((EntryProp) p).getItemType().getParentColumn(), pk));
                } else if ("pk".equals(dp.getKind())) {
                    obj.set("id", pk);
                } else if ("seq".equals(p.getName())) {
                    obj.set("seq", values[labels.indexOf("fseq")]);
                } else if (Store.hasColumn(p)) {
                    obj.set(p.getName(), Store.fromColumn(dp, values[labels.indexOf(p.getAlias().toLowerCase())]));
                }
            }
            out.add(obj);
        }
        return out;
    }

    private static List<DynamicProperty> multiLang(EntityType type) {
        List<DynamicProperty> ml = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if ("mltext".equals(((DynamicProperty) p).getKind())) {
                ml.add((DynamicProperty) p);
            }
        }
        return ml;
    }

    /** Inserts or updates each object with its entry rows; new objects and rows get ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            if (isEmptyPk(obj.getPkValue())) {
                obj.set("id", type.toPk(Store.newId()));
            }
            deleteEntries(type, obj.getPkValue());
            saveRow(type, obj, null, 0);
        }
        return objs;
    }

    /** No pk: null, a blank text, zero (or its text "0"). */
    public static boolean isEmptyPk(Object pk) {
        String text = pk == null ? "" : pk.toString().trim();
        return text.isEmpty() || "0".equals(text) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    private static void saveRow(EntityType type, DynamicObject obj, Object parentPk, int seq) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        cols.add(type.getPkColumn());
        values.add(obj.getPkValue());
        if (type.getParentColumn() != null) {
            cols.add(type.getParentColumn());
            values.add(parentPk);
            cols.add("fseq");
            values.add(seq);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (Store.hasColumn(p)) {
                cols.add(p.getAlias());
                values.add(Store.toColumn(dp, obj.getValues().get(p.getName())));
            }
        }
        Store.update("merge into " + type.getAlias() + " (" + String.join(", ", cols) + ") key ("
                + type.getPkColumn() + ") values (" + "?, ".repeat(cols.size() - 1) + "?)", values.toArray());
        List<DynamicProperty> ml = multiLang(type);
        if (!ml.isEmpty()) {
            // Only one multilingual row is written, under the zh_CN locale, and it takes the
            // object's text whatever the language; the platform keeps a row per locale in the
            // multilingual table.
            Store.update("delete from " + type.getAlias() + "_l where fid = ?", new Object[]{obj.getPkValue()});
            List<Object> mlValues = new ArrayList<>();
            mlValues.add(obj.getPkValue() + "_zh_CN");
            mlValues.add(obj.getPkValue());
            StringBuilder mlCols = new StringBuilder("fpkid, fid, flocaleid");
            for (DynamicProperty p : ml) {
                mlCols.append(", ").append(p.getAlias());
                mlValues.add(obj.getValues().get(p.getName()) == null ? null : obj.getValues().get(p.getName()).toString());
            }
            Store.update("insert into " + type.getAlias() + "_l (" + mlCols + ") values (?, ?, 'zh_CN'"
                    + ", ?".repeat(ml.size()) + ")", mlValues.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (isEmptyPk(row.getPkValue())) {
                        row.set("id", Store.newId());
                    }
                    row.set("seq", i + 1);
                    saveRow(((EntryProp) p).getItemType(), row, obj.getPkValue(), i + 1);
                }
            }
        }
    }

    /** Deletes the objects with the given pks and their entry rows; returns how many there were. */
    public static int delete(MainEntityType type, List<Object> pks) {
        int count = 0;
        for (Object pk : pks) {
            deleteEntries(type, pk);
            if (!multiLang(type).isEmpty()) {
                Store.update("delete from " + type.getAlias() + "_l where fid = ?", new Object[]{pk});
            }
            count += Store.update("delete from " + type.getAlias() + " where " + type.getPkColumn() + " = ?", new Object[]{pk});
        }
        return count;
    }

    private static void deleteEntries(EntityType type, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                List<Object[]> ids = Store.query("select " + entry.getPkColumn() + " from " + entry.getAlias() + " where "
                        + entry.getParentColumn() + " = ?", new Object[]{pk}, null);
                for (Object[] id : ids) {
                    deleteEntries(entry, id[0]);
                }
                Store.update("delete from " + entry.getAlias() + " where " + entry.getParentColumn() + " = ?", new Object[]{pk});
            }
        }
    }
}
