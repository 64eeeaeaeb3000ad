// Stand-in for the host platform: a filter condition (property, operator, value) with and/or nests, compiled to SQL by the ORM.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Holds one condition, or a constant expression made by of, plus an ordered list of and/or
 * children; and and or add the child to this same filter, skipping null. copy clones each child
 * and copies an iterable value into a new list. Serialization goes through a JSON map whose date
 * flag brings Date values back. toString adds one pair of parentheses per child: a = 1 with child
 * and b = 2 gives (a = 1 and b = 2).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** A constant expression such as "1 = 1" (property is null then). */
    private String expression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter() {
    }

    /** Only the constant expressions "1 = 1" and "1 != 1" are used. */
    public static QFilter of(String expression) {
        QFilter f = new QFilter();
        f.expression = expression;
        return f;
    }

    /** This filter AND the other (changes this filter and returns it). */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** This filter OR the other (changes this filter and returns it). */
    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter copy() {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value instanceof Iterable ? copyList((Iterable<?>) value) : value;
        f.expression = expression;
        for (QFilterNest nest : nests) {
            f.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return f;
    }

    private static List<Object> copyList(Iterable<?> values) {
        List<Object> list = new ArrayList<>();
        values.forEach(list::add);
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    /** The and/or children, in the order they were added. */
    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        if (value instanceof Date) {
            map.put("date", true);
        }
        map.put("expression", expression);
        List<Map<String, Object>> children = new ArrayList<>();
        for (QFilterNest nest : nests) {
            Map<String, Object> child = new LinkedHashMap<>();
            child.put("op", nest.op);
            child.put("filter", nest.filter.toMap());
            children.add(child);
        }
        map.put("nests", children);
        return map;
    }

    private static QFilter fromMap(JSONObject map) {
        QFilter f = new QFilter();
        f.property = map.getString("property");
        f.cp = map.getString("cp");
        f.value = map.getBooleanValue("date") ? map.getDate("value") : map.get("value");
        f.expression = map.getString("expression");
        if (map.getJSONArray("nests") != null) {
            for (int i = 0; i < map.getJSONArray("nests").size(); i++) {
                JSONObject child = map.getJSONArray("nests").getJSONObject(i);
                f.nests.add(new QFilterNest(child.getString("op"), fromMap(child.getJSONObject("filter"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.insert(0, "(").append(' ').append(nest.op).append(' ').append(nest.filter).append(')');
        }
        return sb.toString();
    }

    /** One and/or child of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
