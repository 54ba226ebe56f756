/*
 * Pairs each check report with the model type of its rows and, for a report of details, the model
 * type of those details; a report without details keeps null there, and both elimination reports
 * use ELIMINATE for their rows.
 */
package kd.epm.epdm.common.check.enums;

/**
 * The check reports: the model of their rows and, for a report of details, the model of those.
 */
public enum ReportType {

    checkSumReport(CheckMainModelTypeEnum.CHECKSUM, null),
    checkDetailReport(CheckMainModelTypeEnum.CHECKSUM, CheckMainModelTypeEnum.CHECKDETAIL),
    balanceReport(CheckMainModelTypeEnum.BALANCE, null),
    elimReport(CheckMainModelTypeEnum.ELIMINATE, null),
    elimDetailReport(CheckMainModelTypeEnum.ELIMINATE, CheckMainModelTypeEnum.ELIMINATE);

    private final CheckMainModelTypeEnum mainModelType;

    private final CheckMainModelTypeEnum detailModelType;

    ReportType(CheckMainModelTypeEnum mainModelType, CheckMainModelTypeEnum detailModelType) {
        this.mainModelType = mainModelType;
        this.detailModelType = detailModelType;
    }

    public CheckMainModelTypeEnum getMianModelTypeEnum() {
        return mainModelType;
    }

    /**
     * Null for checkSumReport, balanceReport and elimReport, so callers must test it before use.
     */
    public CheckMainModelTypeEnum getDetailModelTypeEnum() {
        return detailModelType;
    }
}
