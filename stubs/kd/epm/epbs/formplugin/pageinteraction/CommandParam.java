// Stand-in for the base module's command between pages (kd.epm.epbs): the form that sends it, the form whose
// page receives it (none: the page it is given to), a method of the receiver's plug-ins and its arguments;
// reflected, the method is called on them.
package kd.epm.epbs.formplugin.pageinteraction;

import java.util.Arrays;

public class CommandParam {

    private final String sender;

    private final String receiver;

    private final String methodName;

    private final Object[] args;

    private boolean reFlect;

    public CommandParam(String sender, String receiver, String methodName, Object[] args) {
        this.sender = sender;
        this.receiver = receiver;
        this.methodName = methodName;
        this.args = args == null ? new Object[0] : args;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    @Override
    public String toString() {
        return sender + " -> " + receiver + ": " + methodName + " " + Arrays.deepToString(args);
    }
}
