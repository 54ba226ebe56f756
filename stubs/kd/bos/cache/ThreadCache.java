// Stand-in for the host platform's per-thread cache (kd.bos): values kept for the thread of a request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** Drops the thread's values: its request has ended. */
    public static void clear() {
        VALUES.get().clear();
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    /** The value of the key, got from the supplier (and kept) when the thread has none. */
    public static <T> T get(String key, Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }
}
