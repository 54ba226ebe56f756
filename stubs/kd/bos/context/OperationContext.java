// Stand-in for the host platform's operation context (kd.bos): the form an operation of this thread is
// for.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    private String formId;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
