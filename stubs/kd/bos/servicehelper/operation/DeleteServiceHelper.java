// Stand-in for the host platform's delete service (kd.bos): removes matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    /** Deletes the rows of the ids. */
    public static int delete(EntityType entityType, Object[] pks) {
        return MemoryStore.delete(entityType.getName(), new QFilter("id", "in", pks).toArray());
    }
}
