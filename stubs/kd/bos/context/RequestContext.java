// Stand-in for the host platform's request context (kd.bos): who is signed in, read from a setting.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /** The signed-in user: system property host.userId, 1 when unset. */
    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("host.userId", "1"));
    }
}
