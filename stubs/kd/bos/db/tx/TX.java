// Stand-in for the host platform's transactions (kd.bos): an inner "required" joins the open one.
package kd.bos.db.tx;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle handle = new TXHandle(CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    static void end(TXHandle handle, TXHandle outer) {
        if (CURRENT.get() == handle) {
            CURRENT.set(outer);
        }
    }
}
