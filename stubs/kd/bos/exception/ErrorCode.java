// Stand-in for the host platform's error code (kd.bos): a code and its message.
package kd.bos.exception;

public class ErrorCode {

    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }

    private String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
