// Stand-in for the host platform: the shared cache not tied to a session.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    Object get(String key);

    byte[] getByteValue(String key);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
