/*
 * Holds the texts of a sheet's status bar. Only the selected cell's name has a setter, so every
 * other field keeps its initial value: empty text, false, or black.
 */
package kd.epm.epdm.common.spread.model;

/**
 * What the status bar under a sheet shows: the selected cell, and the states of the data it holds
 * (empty unless set).
 */
public class StatusBarModel {

    /**
     * Starts as empty text rather than null, so this getter returns null only if null is passed to
     * the setter.
     */
    private String cellNameStr = "";

    private String status = "";

    private String stage = "";

    private String convertStatus = "";

    private String cellFormulaStatus = "";

    private boolean cellFormulaLock;

    private String source = "";

    private String dataCollectStatus = "";

    private String chkStatus = "";

    /**
     * Black in #RRGGBB form; no method here sets another colour.
     */
    private String chkStatusColor = "#000000";

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getStatus() {
        return status;
    }

    public String getStage() {
        return stage;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public String getSource() {
        return source;
    }

    public String getDataCollectStatus() {
        return dataCollectStatus;
    }

    public String getChkStatus() {
        return chkStatus;
    }

    public String getChkStatusColor() {
        return chkStatusColor;
    }
}
