// Stand-in for the host platform: a combo field with its items (value to caption).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String kind) {
        super(name, kind);
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** The caption of a stored value, or the value itself when it is not an item. */
    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }
}
