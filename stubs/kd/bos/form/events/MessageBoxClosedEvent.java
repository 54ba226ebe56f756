// Stand-in for the host platform's message box answer event (kd.bos): the answer, and the value the
// confirmation was shown with.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;

    private final MessageBoxResult result;

    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        this(source, callBackId, result, null);
    }

    /** The answer to a confirmation shown with a value of the plug-in's, handed back with it. */
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
