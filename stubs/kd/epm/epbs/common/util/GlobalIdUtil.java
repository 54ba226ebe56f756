// Stand-in for the base module's id service (kd.epm.epbs): ids from the host's id generation.
package kd.epm.epbs.common.util;

import kd.bos.orm.MemoryStore;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return MemoryStore.newId();
    }

    public static String genStringId() {
        return String.valueOf(MemoryStore.newId());
    }
}
