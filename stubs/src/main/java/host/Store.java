// Stand-in for the host platform: the one in-memory H2 database behind the ORM and the raw SQL.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Store {
    private static Connection connection;
    private static long nextId = 100_000_000_000L;
    private static final Map<String, DynamicObjectType> MUL_ROW_TYPES = new HashMap<>();

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:fcs;DB_CLOSE_DELAY=-1", "sa", "");
                try (Statement st = connection.createStatement()) {
                    st.execute("CREATE ALIAS IF NOT EXISTS TO_DATE FOR \"host.Store.toDate\"");
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** The TO_DATE function of the project's SQL: 'yyyy-MM-dd' or 'yyyy-MM-dd HH:mm:ss'. */
    public static Timestamp toDate(String text) {
        return text == null ? null : new Timestamp(Dates.parse(text).getTime());
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** Creates the tables and columns of an entity that are not there yet. */
    public static void createTables(MainEntityType type) {
        if (type.getAlias() == null) {
            return;
        }
        List<String> ddl = new ArrayList<>();
        tableDdl(type, type.isStringPk() ? "varchar" : "bigint", ddl);
        for (String sql : ddl) {
            update(sql, new Object[0]);
        }
    }

    private static void tableDdl(EntityType type, String pkType, List<String> ddl) {
        String table = type.getAlias();
        String head = "create table if not exists " + table + " (" + type.getPkColumn() + " " + pkType + " primary key";
        if (type.getParentColumn() != null) {
            head += ", " + type.getParentColumn() + " bigint, fseq int";
        }
        ddl.add(head + ")");
        boolean multiLang = false;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (p instanceof EntryProp) {
                tableDdl(((EntryProp) p).getItemType(), "bigint", ddl);
            } else if (hasColumn(p)) {
                multiLang |= "mltext".equals(dp.getKind());
                ddl.add("alter table " + table + " add column if not exists " + p.getAlias() + " " + columnType(dp));
            }
        }
        if (multiLang) {
            ddl.add("create table if not exists " + table + "_l (fpkid varchar primary key, fid " + pkType
                    + ", flocaleid varchar)");
            for (IDataEntityProperty p : type.getProperties()) {
                if ("mltext".equals(((DynamicProperty) p).getKind())) {
                    ddl.add("alter table " + table + "_l add column if not exists " + p.getAlias() + " varchar");
                }
            }
        }
    }

    /** Whether a field has a column of its own: not an entry, the pk, an entry's seq or a field with "column": "". */
    static boolean hasColumn(IDataEntityProperty p) {
        return !(p instanceof EntryProp) && !"pk".equals(((DynamicProperty) p).getKind()) && !"seq".equals(p.getName())
                && !p.getAlias().isEmpty();
    }

    private static String columnType(DynamicProperty p) {
        switch (p.getKind()) {
            case "integer":
                return "int";
            case "long":
                return "bigint";
            case "decimal":
            case "amount":
                return "decimal(23,10)";
            case "boolean":
                return "char(1) default '0'";
            case "date":
            case "datetime":
                return "timestamp";
            case "basedata":
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                return ref.isStringPk() ? "varchar" : "bigint";
            default:
                return "varchar";
        }
    }

    /** Runs an update statement with its parameters and returns the row count. */
    public static int update(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs a query and returns its column labels (lower case) and rows of plain Java values. */
    public static List<Object[]> query(String sql, Object[] params, List<String> labels) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                if (labels != null) {
                    for (int i = 1; i <= n; i++) {
                        labels.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                    }
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        row[i - 1] = fromSql(rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
    }

    public static Object toSql(Object v) {
        if (v instanceof DynamicObject) {
            return toSql(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static Object fromSql(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    /** The value of a field as stored in its column. */
    public static Object toColumn(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "boolean".equals(p.getKind()) ? "0" : null;
        }
        switch (p.getKind()) {
            case "boolean":
                return DynamicObject.toBoolean(v) ? "1" : "0";
            case "mulbasedata":
                StringBuilder sb = new StringBuilder();
                for (Object item : v instanceof Iterable ? (Iterable<?>) v : Collections.singletonList(v)) {
                    Object id = item;
                    if (item instanceof DynamicObject) {
                        DynamicObject row = (DynamicObject) item;
                        id = row.containsProperty("fbasedataid_id") ? row.get("fbasedataid_id") : row.getPkValue();
                    }
                    if (id != null) {
                        sb.append(sb.length() == 0 ? "" : ",").append(id);
                    }
                }
                return sb.toString();
            case "integer":
                return v instanceof String && ((String) v).isEmpty() ? null : (int) DynamicObject.toLong(v);
            case "long":
                return v instanceof String && ((String) v).isEmpty() ? null : DynamicObject.toLong(v);
            case "decimal":
            case "amount":
                return v instanceof String && ((String) v).isEmpty() ? null : new BigDecimal(v.toString());
            case "basedata":
                return Orm.isEmptyPk(v) ? null : toSql(v);
            default:
                return toSql(v);
        }
    }

    /** The value of a field as the ORM hands it out, from its column. */
    public static Object fromColumn(DynamicProperty p, Object v) {
        if ("boolean".equals(p.getKind())) {
            return DynamicObject.toBoolean(v);
        }
        return v;
    }

    /** A referenced basedata object by pk, or null when the entity or the row is missing. */
    public static DynamicObject loadReference(String entity, Object pk) {
        if (entity == null || Orm.isEmptyPk(pk)) {
            return null;
        }
        if (EntityMetadataCache.getDataEntityType(entity).getAlias() == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The row type of a multi-basedata field: fbasedataid (the object) and fbasedataid_id (its pk). */
    public static synchronized DynamicObjectType mulRowType(MulBasedataProp prop) {
        return MUL_ROW_TYPES.computeIfAbsent(prop.getBaseEntityId() + "/" + prop.getName(), k -> {
            DynamicObjectType t = new DynamicObjectType(prop.getName());
            BasedataProp ref = new BasedataProp("fbasedataid", "basedata");
            ref.setBaseEntityId(prop.getBaseEntityId());
            t.addProperty(ref);
            t.addProperty(new DynamicProperty("fbasedataid_id", "text"));
            return t;
        });
    }

    /** A multi-basedata value from its stored comma-separated pks (or a list of pks). */
    public static DynamicObjectCollection toMulBasedata(MulBasedataProp prop, Object raw) {
        DynamicObjectCollection rows = new DynamicObjectCollection(mulRowType(prop));
        List<Object> pks = new ArrayList<>();
        if (raw instanceof Iterable) {
            ((Iterable<?>) raw).forEach(pks::add);
        } else if (raw != null && !raw.toString().isEmpty()) {
            for (String s : raw.toString().split(",")) {
                pks.add(s.trim());
            }
        }
        MainEntityType ref = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
        for (Object pk : pks) {
            Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : ref.toPk(pk);
            DynamicObject row = rows.addNew();
            row.set("fbasedataid_id", id);
            row.set("fbasedataid", id);
        }
        return rows;
    }
}
