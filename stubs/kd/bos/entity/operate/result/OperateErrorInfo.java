// Stand-in for the host platform's error of an operation on one row (kd.bos): the row, a title and a message.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;

    private String title;

    private final String message;

    public OperateErrorInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
