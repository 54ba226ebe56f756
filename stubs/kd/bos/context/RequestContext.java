// Stand-in for the host platform's request context (kd.bos): who is signed in, read from a setting, and
// the client, org and IP of the request.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static RequestContext current = new RequestContext();

    private String client = "web";

    private long orgId;

    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    /** The signed-in user: system property host.userId, 1 when unset. */
    /** The signed-in user's id, as text. */
    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    /** The language of the user (the setting host.lang). */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("host.userId", "1"));
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
