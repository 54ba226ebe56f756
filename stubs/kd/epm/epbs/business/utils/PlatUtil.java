// Stand-in for the base module's platform helpers (kd.epm.epbs): work run in a transaction, or with its
// errors ignored.
package kd.epm.epbs.business.utils;

import java.util.function.Consumer;

import kd.bos.db.tx.TXHandle;
import kd.epm.epbs.common.util.TXUtils;

public class PlatUtil {

    public static void executeWithTX(Consumer<TXHandle> work) {
        TXUtils.required(work);
    }

    /** Runs the work; an error it throws is dropped. */
    public static void executeIgoredExc(Consumer<Object> work) {
        try {
            work.accept(null);
        } catch (RuntimeException e) {
            // ignored, as the name says
        }
    }
}
