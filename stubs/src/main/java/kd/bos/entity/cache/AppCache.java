// Stand-in for the host platform: per-application caches, in memory.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        Map<String, Object> store = CACHES.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
        return store::put;
    }
}
