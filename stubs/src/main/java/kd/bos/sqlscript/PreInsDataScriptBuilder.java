// Stand-in for the host platform: renders the rows of a table as INSERT statements (preset-data scripts).
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.db.DBRoute;

/**
 * Builds one INSERT per row, with the upper-cased selectCols as the column list and values as
 * NULL, plain numbers, JDBC timestamp escapes or quoted text with quotes doubled.
 */
public class PreInsDataScriptBuilder {
    /** Selects the rows and returns their INSERT text under "sql". */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectCols, String where,
                                                  Object unused1, Object unused2) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = Store.query("select " + selectCols + " from " + table
                + (where == null || where.trim().isEmpty() ? "" : " where " + where), null, labels);
        StringBuilder sql = new StringBuilder();
        for (Object[] row : rows) {
            sql.append("INSERT INTO ").append(table).append(" (").append(selectCols.toUpperCase()).append(") VALUES (");
            for (int i = 0; i < row.length; i++) {
                sql.append(i == 0 ? "" : ",").append(literal(row[i]));
            }
            sql.append(");\n");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        return result;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'}";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
