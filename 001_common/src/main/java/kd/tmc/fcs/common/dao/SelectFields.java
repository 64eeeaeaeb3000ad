package kd.tmc.fcs.common.dao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Select lists of the diagnosis configs: the configured (non-blank) field keys, each once, in order.
 */
final class SelectFields {
    private SelectFields() {
    }

    static List<String> of(String... fields) {
        Set<String> select = new LinkedHashSet<>(8);
        for (String field : fields) {
            if (StringUtils.isNotBlank(field)) {
                select.add(field);
            }
        }
        return new ArrayList<>(select);
    }

    static String join(String... fields) {
        return String.join(",", of(fields));
    }

    /** The pk path of a reference field ("field.id"), or null when the field is not configured. */
    static String idOf(String field) {
        return StringUtils.isNotBlank(field) ? field + ".id" : null;
    }
}
