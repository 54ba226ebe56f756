// Stand-in for the base module's result of a service call of another app (kd.epm.epbs), or of a page asked
// by another: success (unless failed with a message) and its data.
package kd.epm.epbs.common.util;

public class EpbsOperationResult<T> {

    private T data;

    private boolean success = true;

    private String msg;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(T data) {
        this.data = data;
    }

    public EpbsOperationResult(boolean success, String msg) {
        this(success, msg, null);
    }

    public EpbsOperationResult(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = (T) data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    /** Failed, for the reason given. */
    public void fail(String msg) {
        this.success = false;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
