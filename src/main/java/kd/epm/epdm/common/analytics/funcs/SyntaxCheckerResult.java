package kd.epm.epdm.common.analytics.funcs;

/** The result of a syntax check of a function expression: whether it passed, and why not. */
public class SyntaxCheckerResult {

    private final boolean status;

    private final String message;

    public SyntaxCheckerResult(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
