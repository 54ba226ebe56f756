// Stand-in for the host platform's id service (kd.bos): the store's next id.
package kd.bos.id;

import kd.bos.orm.MemoryStore;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return MemoryStore.newId();
    }
}
