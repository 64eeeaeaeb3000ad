// Replacement of the maker's library: access to the shared cache.
package kd.tmc.fbp.common.helper;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalSessionlessCache;

public class TmcCacheHelper {

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return new LocalSessionlessCache();
    }
}
