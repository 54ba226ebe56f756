// Stand-in for the host platform's client proxy (kd.bos): actions sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    /** Sends an action to the browser; "download" downloads the URL given. */
    void addAction(String action, Object param);
}
