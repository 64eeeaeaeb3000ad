// Stand-in for the host platform: raw SQL on the store, in the project's dialect ("delete t where", a trailing ";"; TO_DATE is registered by host.Store).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import host.MemDataSet;
import host.Store;
import kd.bos.algo.DataSet;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = Store.query(dialect(sql), params, labels);
        return MemDataSet.of(labels, rows);
    }

    public static int execute(DBRoute route, String sql) {
        return Store.update(dialect(sql), null);
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        return Store.update(dialect(sql), params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = Store.connection().prepareStatement(dialect(sql))) {
            for (Object[] params : paramsList) {
                Store.bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String dialect(String sql) {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.replaceFirst("(?i)^delete\\s+(?!from\\s)", "delete from ");
    }
}
