// Stand-in for the base module's map builder (kd.epm.epbs): keys and values in turn.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    public static <K, V> Map<K, V> ofMap(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
