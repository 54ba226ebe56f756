// Stand-in for the host platform's client proxy (kd.bos): actions sent to the browser, and methods of
// a control that lives there (a spreadsheet) called with their arguments.
package kd.bos.form;

public interface IClientViewProxy {

    /** Sends an action to the browser; "download" downloads the URL given. */
    void addAction(String action, Object param);

    /** Calls a method of the control in the browser. */
    void invokeControlMethod(String key, String methodName, Object... args);
}
