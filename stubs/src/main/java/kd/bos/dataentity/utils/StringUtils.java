// Stand-in for the host platform: string helpers of the data-entity layer.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or an object whose text is blank. */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().isBlank();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Splits on the literal separator; empty pieces are dropped. */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int from = 0;
        int at = s.indexOf(separator);
        while (at >= 0) {
            if (at > from) {
                parts.add(s.substring(from, at));
            }
            from = at + separator.length();
            at = s.indexOf(separator, from);
        }
        if (from < s.length()) {
            parts.add(s.substring(from));
        }
        return parts.toArray(new String[0]);
    }
}
