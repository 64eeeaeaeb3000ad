// Stand-in for the host platform: the in-memory row set behind kd.bos.algo.DataSet, with the expressions the project passes.
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class MemDataSet implements DataSet {
    private static final Pattern TO_CHAR = Pattern.compile("(?i)to_char\\(\\s*([\\w.]+)\\s*,\\s*'([^']*)'\\s*\\)");
    private static final Pattern IN = Pattern.compile("(?i)^\\s*([\\w.]+)\\s+(not\\s+in|in)\\s*\\((.*)\\)\\s*$");
    private static final Pattern COMPARE = Pattern.compile("^\\s*(.+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*$");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A row set of the given column names and rows. */
    public static MemDataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.AnyType);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows.subList(cursor, rows.size()));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = index(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] != null && (!distinct || seen.add(row[index]))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + aliases.length);
        for (int i = 0; i < aliases.length; i++) {
            fields[meta.getFields().length + i] = new Field(aliases[i], DataType.AnyType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : remaining()) {
            Object[] wide = Arrays.copyOf(row, fields.length);
            for (int i = 0; i < expressions.length; i++) {
                wide[row.length + i] = value(expressions[i], row);
            }
            out.add(wide);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet filter(String expression) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : remaining()) {
            if (test(expression, row)) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        MemDataSet source = this;
        return new GroupbyDataSet() {
            private boolean withCount;

            @Override
            public GroupbyDataSet count() {
                withCount = true;
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Integer> groups = new LinkedHashMap<>();
                for (Object[] row : source.remaining()) {
                    List<Object> key = new ArrayList<>();
                    for (String f : groupFields) {
                        key.add(row[source.index(f)]);
                    }
                    groups.merge(key, 1, Integer::sum);
                }
                List<String> names = new ArrayList<>(Arrays.asList(groupFields));
                if (withCount) {
                    names.add("count");
                }
                List<Object[]> out = new ArrayList<>();
                groups.forEach((key, n) -> {
                    List<Object> row = new ArrayList<>(key);
                    if (withCount) {
                        row.add(n);
                    }
                    out.add(row.toArray());
                });
                return of(names, out);
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet right) {
        MemDataSet left = this;
        MemDataSet other = (MemDataSet) right;
        return new JoinDataSet() {
            private final List<String[]> keys = new ArrayList<>();
            private String[] leftFields;
            private String[] rightFields;

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                this.leftFields = leftFields;
                this.rightFields = rightFields;
                return this;
            }

            @Override
            public DataSet finish() {
                List<String> names = new ArrayList<>(Arrays.asList(leftFields));
                List<String> rightKept = new ArrayList<>();
                for (String f : rightFields) {
                    if (names.stream().noneMatch(f::equalsIgnoreCase)) {
                        names.add(f);
                        rightKept.add(f);
                    }
                }
                List<Object[]> out = new ArrayList<>();
                for (Object[] l : left.remaining()) {
                    for (Object[] r : other.remaining()) {
                        if (matches(l, r)) {
                            List<Object> row = new ArrayList<>();
                            for (String f : leftFields) {
                                row.add(l[left.index(f)]);
                            }
                            for (String f : rightKept) {
                                row.add(r[other.index(f)]);
                            }
                            out.add(row.toArray());
                        }
                    }
                }
                return of(names, out);
            }

            private boolean matches(Object[] l, Object[] r) {
                for (String[] key : keys) {
                    Object a = l[left.index(key[0])];
                    Object b = r[other.index(key[1])];
                    if (a == null || b == null || compare(a, b) != 0) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    private int index(String field) {
        int i = meta.getFieldIndex(field.trim());
        if (i < 0) {
            throw new IllegalArgumentException("No column " + field + " in the row set");
        }
        return i;
    }

    /**
     * Only to_char(field, 'pattern'), a quoted text, an integer or decimal literal or a bare
     * column name is evaluated in this stub. Anything else, such as amount * 2, is looked up as a
     * column name and throws IllegalArgumentException, whereas the platform's DataSet evaluates
     * such expressions.
     */
    private Object value(String expression, Object[] row) {
        String e = expression.trim();
        Matcher m = TO_CHAR.matcher(e);
        if (m.matches()) {
            Object v = row[index(m.group(1))];
            return v instanceof Date ? new SimpleDateFormat(m.group(2)).format((Date) v) : v == null ? null : v.toString();
        }
        if (e.length() >= 2 && e.startsWith("'") && e.endsWith("'")) {
            return e.substring(1, e.length() - 1);
        }
        if (e.matches("-?\\d+")) {
            return Long.valueOf(e);
        }
        if (e.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(e);
        }
        return row[index(e)];
    }

    /**
     * A filter here is only one "field in (...)" or "not in" list, or a single comparison. A
     * compound condition such as "a = 1 and b = 2" is not split, so "1 and b = 2" is read as a
     * column name and throws, while the platform's DataSet filter accepts conditions joined with
     * and/or.
     */
    private boolean test(String expression, Object[] row) {
        Matcher in = IN.matcher(expression);
        if (in.matches()) {
            Object v = row[index(in.group(1))];
            boolean found = false;
            for (String item : in.group(3).split(",")) {
                if (!item.trim().isEmpty() && v != null && compare(v, value(item, row)) == 0) {
                    found = true;
                }
            }
            return in.group(2).toLowerCase().startsWith("not") != found;
        }
        Matcher cmp = COMPARE.matcher(expression);
        if (!cmp.matches()) {
            throw new IllegalArgumentException("Unsupported row-set expression: " + expression);
        }
        Object a = value(cmp.group(1), row);
        Object b = value(cmp.group(3), row);
        if (a == null || b == null) {
            return "!=".equals(cmp.group(2)) || "<>".equals(cmp.group(2)) ? !Objects.equals(a, b) : false;
        }
        int c = compare(a, b);
        switch (cmp.group(2)) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            default:
                return c <= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** One row; columns are found without regard to case. */
    private final class MemRow implements Row {
        private final Object[] values;

        private MemRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : DynamicObject.toLong(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) DynamicObject.toLong(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            return v instanceof Date ? (Date) v : null;
        }
    }
}
