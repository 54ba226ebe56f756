// Stand-in for the host platform's database service (kd.bos): global ids, the store's next id.
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return MemoryStore.newId();
    }
}
