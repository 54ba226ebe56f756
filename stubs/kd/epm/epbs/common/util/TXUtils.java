// Stand-in for the base module's transaction helper (kd.epm.epbs): runs work in a transaction that
// rolls back when the work throws.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtils {

    public static void required(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.required()) {
            try {
                work.accept(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
