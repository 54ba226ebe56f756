package kd.epm.epdm.common.enums;

/**
 * How the periods of a period type are made (epml_periodtype "generatetype"): by month, by week, or of a
 * length the user sets.
 */
public enum PeriodGenTypeEnum {

    Month("1"),
    Week("2"),
    Custom("3");

    private final String code;

    PeriodGenTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
