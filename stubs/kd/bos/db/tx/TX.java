// Stand-in for the host platform's transactions (kd.bos): an inner "required" joins the open one; a
// "requiresNew" is one of its own, which rolls back alone.
package kd.bos.db.tx;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle handle = new TXHandle(CURRENT.get(), CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null, CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    static void end(TXHandle handle, TXHandle outer) {
        if (CURRENT.get() == handle) {
            CURRENT.set(outer);
        }
    }
}
