// Stand-in for the host platform: the page cache of a view (texts by key).
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    void put(String key, String value);

    void put(Map<String, String> values);

    String get(String key);

    void remove(String key);
}
