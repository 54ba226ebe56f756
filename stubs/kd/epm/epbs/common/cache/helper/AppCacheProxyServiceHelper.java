// Stand-in for the base module's app cache (kd.epm.epbs): values kept by key in the shared cache, as
// JSON, read back as objects of a class.
package kd.epm.epbs.common.cache.helper;

import kd.epm.epbs.common.util.JSONUtils;

public class AppCacheProxyServiceHelper {

    private static final String PREFIX = "appcache:";

    public static void put(String key, Object value) {
        GlobalCacheServiceHelper.getTemporaryCache().put(PREFIX + key, JSONUtils.toJson(value));
    }

    /** The value kept under the key, or null. */
    public static <T> T get(String key, Class<T> type) {
        return JSONUtils.parse(GlobalCacheServiceHelper.getTemporaryCache().get(PREFIX + key), type);
    }
}
