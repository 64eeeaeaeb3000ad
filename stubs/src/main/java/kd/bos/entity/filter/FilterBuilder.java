// Stand-in for the host platform: turns a filter condition's rows (with and/or and brackets) into a QFilter on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<String> tokens;
    private List<SimpleFilterRow> rows;
    private int pos;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean variable) {
        this(type, condition);
    }

    public void buildFilter() {
        buildFilter(true);
    }

    public void buildFilter(boolean variable) {
        rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            qFilter = QFilter.of("1 = 1");
            return;
        }
        tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                tokens.add("or".equalsIgnoreCase(row.getLogic()) ? "or" : "and");
            }
            for (char c : nz(row.getLeftBracket()).toCharArray()) {
                tokens.add(String.valueOf(c));
            }
            tokens.add("#" + i);
            for (char c : nz(row.getRightBracket()).toCharArray()) {
                tokens.add(String.valueOf(c));
            }
        }
        pos = 0;
        qFilter = expression();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    private QFilter expression() {
        QFilter f = term();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            f = f.or(term());
        }
        return f;
    }

    private QFilter term() {
        QFilter f = factor();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            f = f.and(factor());
        }
        return f;
    }

    private QFilter factor() {
        String token = tokens.get(pos++);
        if ("(".equals(token)) {
            QFilter f = expression();
            pos++;
            return f;
        }
        SimpleFilterRow row = rows.get(Integer.parseInt(token.substring(1)));
        String cp = nz(row.getCompareType()).toLowerCase();
        List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
        if (cp.startsWith("is")) {
            return new QFilter(row.getFieldName(), cp.contains("not") ? "!=" : "=", null);
        }
        return new QFilter(row.getFieldName(), cp, cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0));
    }
}
