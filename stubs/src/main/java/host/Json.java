// Stand-in for the host platform: renders data objects as JSON for the runner and for logs.
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Json {
    private Json() {
    }

    public static String write(Object value) {
        return JSON.toJSONString(plain(value));
    }

    /** Plain maps, lists and texts: references as their pk, dates as text, decimals without trailing zeros. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, x) -> map.put(k,
                    x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x)));
            return map;
        }
        if (v instanceof DynamicObjectCollection || v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object x : (List<?>) v) {
                list.add(plain(x));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plain(x)));
            return map;
        }
        if (v instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }
}
