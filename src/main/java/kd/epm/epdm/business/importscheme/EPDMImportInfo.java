package kd.epm.epdm.business.importscheme;

/**
 * What an import returns to the page that started it: rows read, rows failed, and its import log.
 */
public class EPDMImportInfo {

    private int total;

    private int fail;

    private Long logId;

    public EPDMImportInfo(int total, int fail, Long logId) {
        this.total = total;
        this.fail = fail;
        this.logId = logId;
    }

    public int getTotal() {
        return total;
    }

    public int getFail() {
        return fail;
    }

    public Long getLogId() {
        return logId;
    }
}
