// Stand-in for the base module's transaction helper (kd.epm.epbs): runs work in a transaction that
// rolls back when the work throws (joining an open one, or one of its own).
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtils {

    public static void required(Consumer<TXHandle> work) {
        run(TX.required(), work);
    }

    /** Runs the work in a transaction of its own, which rolls back alone. */
    public static void requiresNew(Consumer<TXHandle> work) {
        run(TX.requiresNew(), work);
    }

    /** As requiresNew; the name of the transaction is not kept here. */
    public static void requiresNew(String name, Consumer<TXHandle> work) {
        requiresNew(work);
    }

    private static void run(TXHandle handle, Consumer<TXHandle> work) {
        try (TXHandle tx = handle) {
            try {
                work.accept(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
