package kd.epm.epdm.business.etl.vo;

/**
 * Answer to a run request: 200 when the run started, else a code and the reason.
 */
public class RunningStatus {

    private final int code;

    private final String message;

    public RunningStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
