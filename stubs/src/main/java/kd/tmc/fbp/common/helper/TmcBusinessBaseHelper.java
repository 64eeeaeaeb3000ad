// Replacement of the maker's library: joining ids and names into comma-separated texts.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {

    /** e.g. [1, 2, 3] gives "1,2,3" (for SQL IN lists). */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** e.g. [a, b] gives "a,b" (for select lists). */
    public static String listToString(List<String> items) {
        return String.join(",", items);
    }
}
