// Stand-in for the host platform's business exception (kd.bos): its message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    /** An error of the code, caused by another; its message is the code's. */
    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage());
        initCause(cause);
    }

    /** The code of the error; none is set here. */
    public ErrorCode getErrorCode() {
        return null;
    }
}
