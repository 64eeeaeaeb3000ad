// Stand-in for the host platform: compiles ORM select lists, filters and orders into SQL joins over the entity tables.
package host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class OrmSql {
    private final MainEntityType type;
    private final List<Object> params = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final List<DynamicProperty> props = new ArrayList<>();
    private int aliasCount;
    private String sql;

    private OrmSql(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    /** Rows keyed by the select items (their alias, or the path as written). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        OrmSql q = compile(entity, select, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < q.keys.size(); i++) {
            if (rowType.getOwnProperty(q.keys.get(i)) == null) {
                rowType.addProperty(new DynamicProperty(q.keys.get(i), q.props.get(i).getKind()));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] values : q.run()) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(q.keys.get(i), Store.fromColumn(q.props.get(i), values[i]));
            }
            rows.add(row);
        }
        return rows;
    }

    public static MemDataSet queryDataSet(String entity, String select, QFilter[] filters, String orderBy, int top) {
        OrmSql q = compile(entity, select, filters, orderBy, top);
        List<Object[]> rows = q.run();
        for (Object[] values : rows) {
            for (int i = 0; i < values.length; i++) {
                values[i] = Store.fromColumn(q.props.get(i), values[i]);
            }
        }
        return MemDataSet.of(q.keys, rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Object[] row : compile(entity, "id", filters, orderBy, top).run()) {
            pks.add(row[0]);
        }
        return pks;
    }

    private static OrmSql compile(String entity, String select, QFilter[] filters, String orderBy, int top) {
        OrmSql q = new OrmSql(entity);
        Scope root = new Scope(q.type, "a0");
        StringBuilder cols = new StringBuilder();
        for (String item : select.split(",")) {
            String text = item.trim();
            if (text.isEmpty() || text.endsWith("*")) {
                continue;
            }
            String[] parts = text.split("\\s+");
            String key = parts.length == 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length == 2 ? parts[1] : parts[0];
            Col col = (Col) q.resolve(root, parts[0], true);
            cols.append(cols.length() == 0 ? "" : ", ").append(col.sql);
            q.keys.add(key);
            q.props.add(col.prop);
        }
        List<String> where = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.add(q.filter(root, f));
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Col col = (Col) q.resolve(root, parts[0], true);
                order.append(order.length() == 0 ? " order by " : ", ").append(col.sql)
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        q.sql = "select " + cols + " from " + q.type.getAlias() + " a0" + root.joins
                + (where.isEmpty() ? "" : " where " + String.join(" and ", where)) + order
                + (top > 0 ? " limit " + top : "");
        return q;
    }

    private List<Object[]> run() {
        if (type.getAlias() == null) {
            return new ArrayList<>();
        }
        return Store.query(sql, params.toArray(), null);
    }

    private String filter(Scope scope, QFilter f) {
        String text = f.getExpression() != null ? f.getExpression() : leaf(scope, f.getProperty(), f.getCP(), f.getValue());
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            text = "(" + text + " " + nest.getOp() + " " + filter(scope, nest.getFilter()) + ")";
        }
        return text;
    }

    private String leaf(Scope scope, String path, String cp, Object value) {
        Object resolved = resolve(scope, path, false);
        if (resolved instanceof Exists) {
            Exists e = (Exists) resolved;
            Scope inner = new Scope(e.entry, nextAlias());
            String cond = leaf(inner, e.rest, cp, value);
            return "exists (select 1 from " + e.entry.getAlias() + " " + inner.alias + inner.joins + " where "
                    + inner.alias + "." + e.entry.getParentColumn() + " = " + e.ownerColumn + " and " + cond + ")";
        }
        Col col = (Col) resolved;
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            return col.sql + ("=".equals(op) ? " is null" : " is not null");
        }
        if ("in".equals(op) || "not in".equals(op)) {
            List<Object> values = toList(value);
            if (values.isEmpty()) {
                return "in".equals(op) ? "1 = 0" : "1 = 1";
            }
            StringBuilder marks = new StringBuilder();
            for (Object v : values) {
                marks.append(marks.length() == 0 ? "?" : ", ?");
                params.add(normalize(col.prop, v));
            }
            return col.sql + " " + op + " (" + marks + ")";
        }
        params.add(op.contains("like") ? String.valueOf(value) : normalize(col.prop, value));
        return col.sql + " " + op + " ?";
    }

    /** A collection's or array's items, a single value as a list of one, null as an empty list. */
    static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static Object normalize(DynamicProperty prop, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String kind = prop == null ? "text" : prop.getKind();
        if ("boolean".equals(kind)) {
            return DynamicObject.toBoolean(v) ? "1" : "0";
        }
        boolean numeric = "long".equals(kind) || "integer".equals(kind)
                || "pk".equals(kind) && !(prop.getParent() instanceof EntityType && ((EntityType) prop.getParent()).isStringPk())
                || prop instanceof BasedataProp && !(prop instanceof MulBasedataProp)
                && !EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()).isStringPk();
        if (numeric && v instanceof String && ((String) v).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) v).trim());
        }
        return Store.toSql(v);
    }

    /** A column, or an entry to be tested with exists when the query has not joined it. */
    private Object resolve(Scope scope, String path, boolean joinEntries) {
        String[] seg = path.trim().split("\\.");
        EntityType cur = scope.type;
        String alias = scope.alias;
        String prefix = "";
        for (int i = 0; i < seg.length; i++) {
            String name = seg[i];
            boolean last = i == seg.length - 1;
            IDataEntityProperty p = cur.getOwnProperty(name);
            if (p == null) {
                throw new IllegalArgumentException("No field " + path + " in entity " + scope.type.getName());
            }
            DynamicProperty dp = (DynamicProperty) p;
            if ("pk".equals(dp.getKind())) {
                return new Col(alias + "." + cur.getPkColumn(), dp);
            }
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                String key = prefix + name;
                String a = scope.aliases.get(key);
                if (a == null && !joinEntries && !last) {
                    return new Exists(entry, alias + "." + cur.getPkColumn(), String.join(".", Arrays.copyOfRange(seg, i + 1, seg.length)));
                }
                if (a == null) {
                    a = join(scope, key, entry.getAlias(), entry.getParentColumn(), alias + "." + cur.getPkColumn());
                }
                cur = entry;
                alias = a;
                prefix = key + ".";
                if (last) {
                    return new Col(alias + "." + cur.getPkColumn(), (DynamicProperty) cur.getOwnProperty("id"));
                }
                continue;
            }
            if (p instanceof BasedataProp && !(p instanceof MulBasedataProp) && !last
                    && !("id".equals(seg[i + 1]) && i + 1 == seg.length - 1)) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                String key = prefix + name;
                String a = scope.aliases.get(key);
                if (a == null) {
                    a = join(scope, key, ref.getAlias(), ref.getPkColumn(), alias + "." + dp.getAlias());
                }
                cur = ref;
                alias = a;
                prefix = key + ".";
                continue;
            }
            return new Col(alias + "." + dp.getAlias(), dp);
        }
        throw new IllegalArgumentException("No field " + path);
    }

    private String join(Scope scope, String key, String table, String column, String target) {
        String a = nextAlias();
        scope.joins.append(" left join ").append(table).append(' ').append(a).append(" on ")
                .append(a).append('.').append(column).append(" = ").append(target);
        scope.aliases.put(key, a);
        return a;
    }

    private String nextAlias() {
        return "a" + (++aliasCount);
    }

    private static final class Scope {
        private final EntityType type;
        private final String alias;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();

        private Scope(EntityType type, String alias) {
            this.type = type;
            this.alias = alias;
        }
    }

    private static final class Col {
        private final String sql;
        private final DynamicProperty prop;

        private Col(String sql, DynamicProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    private static final class Exists {
        private final EntryType entry;
        private final String ownerColumn;
        private final String rest;

        private Exists(EntryType entry, String ownerColumn, String rest) {
            this.entry = entry;
            this.ownerColumn = ownerColumn;
            this.rest = rest;
        }
    }
}
