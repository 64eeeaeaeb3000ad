// Replacement of the maker's library: mutual-exclusion locks on data ids (in memory, expiring on their own).
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Settings;

public class MutexServiceHelper {
    /** Lock key -> the time it expires. */
    private static final Map<String, Long> LOCKS = new HashMap<>();

    /** Tries to lock each id for (entity, operation); true = acquired. A held, unexpired lock is not re-entered; a lock expires after the setting mutex.lost.millis. */
    public static synchronized Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entityNumber, String opKey) {
        long now = System.currentTimeMillis();
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            String key = key(id, entityNumber, opKey);
            Long expires = LOCKS.get(key);
            boolean free = expires == null || expires <= now;
            if (free) {
                LOCKS.put(key, now + Long.parseLong(Settings.get("mutex.lost.millis")));
            }
            result.put(id, free);
        }
        return result;
    }

    public static synchronized void batchRelease(List<String> ids, String entityNumber, String opKey) {
        for (String id : ids) {
            LOCKS.remove(key(id, entityNumber, opKey));
        }
    }

    private static String key(String id, String entityNumber, String opKey) {
        return entityNumber + "|" + opKey + "|" + id;
    }
}
