// Stand-in for the base module's shared cache (kd.epm.epbs): values kept by key for the whole process,
// dropped by key prefix.
package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalCacheServiceHelper {

    private static final TemporaryCache TEMPORARY = new TemporaryCache();

    public static TemporaryCache getTemporaryCache() {
        return TEMPORARY;
    }

    /** A cache of values by key. */
    public static class TemporaryCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public <T> T get(String key) {
            return (T) values.get(key);
        }

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public void invalidateStartsWithKey(String prefix) {
            values.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }
}
