// Stand-in for the host platform: an in-memory sessionless cache, one store shared by all instances (timeouts ignored).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalSessionlessCache implements DistributeSessionlessCache {
    private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

    @Override
    public Object get(String key) {
        return STORE.get(key);
    }

    @Override
    public byte[] getByteValue(String key) {
        return (byte[]) STORE.get(key);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        STORE.put(key, value);
    }

    @Override
    public void remove(String key) {
        STORE.remove(key);
    }
}
