// Stand-in for the base module's data object helper (kd.epm.epbs): copies the values of one data object onto
// another.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        source.values().forEach(target::set);
    }
}
