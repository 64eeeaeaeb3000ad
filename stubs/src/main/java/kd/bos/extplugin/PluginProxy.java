// Stand-in for the host platform: calls the extensions registered for an extension point (none are registered here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>();
    }

    /** Calls fn on each registered extension; with none registered the list is empty. */
    public <R> List<R> callReplace(Function<T, R> fn) {
        return new ArrayList<>();
    }
}
