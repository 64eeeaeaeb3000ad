// Stand-in for the host platform: the cache of one application.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);
}
