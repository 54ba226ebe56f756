package kd.epm.epdm.business.importscheme;

import java.io.Serializable;

/**
 * The state of an import, as its progress page polls it and returns it to the page that started it:
 * rows read, resolved and imported, rows failed, its progress (0 to 100, below 0 when it broke off), an
 * error message, whether it is complete, and its import log.
 */
public class EPDMImportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;

    private int fail;

    private int resolveRow;

    private int importRow;

    private int progress;

    private String errorMsg;

    private boolean importComplete;

    private boolean hasException;

    private Long logId;

    public EPDMImportInfo() {
    }

    public EPDMImportInfo(int total, int fail, Long logId) {
        this.total = total;
        this.fail = fail;
        this.logId = logId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getResolveRow() {
        return resolveRow;
    }

    public void setResolveRow(int resolveRow) {
        this.resolveRow = resolveRow;
    }

    public int getImportRow() {
        return importRow;
    }

    public void setImportRow(int importRow) {
        this.importRow = importRow;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isImportComplete() {
        return importComplete;
    }

    public void setImportComplete(boolean importComplete) {
        this.importComplete = importComplete;
    }

    public boolean isHasException() {
        return hasException;
    }

    public void setHasException(boolean hasException) {
        this.hasException = hasException;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }
}
