// Stand-in for the host platform's transaction handle (kd.bos): closing it after markRollback puts the
// in-memory store back as it was when the transaction began.
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;

    private final TXHandle outer;

    private final TXHandle previous;

    private boolean rollback;

    /** A transaction joining the outer one (null: none), begun while the previous one was open. */
    TXHandle(TXHandle outer, TXHandle previous) {
        this.outer = outer;
        this.previous = previous;
        this.snapshot = outer == null ? MemoryStore.snapshot() : null;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        TX.end(this, previous);
        if (rollback && snapshot != null) {
            MemoryStore.restore(snapshot);
        }
    }
}
