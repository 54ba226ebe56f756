// Stand-in for the host platform's id generator (kd.bos): the store's next id.
package kd.bos.id;

import kd.bos.orm.MemoryStore;

public class ID {

    public static long genLongId() {
        return MemoryStore.newId();
    }

    public static String genStringId() {
        return String.valueOf(MemoryStore.newId());
    }
}
