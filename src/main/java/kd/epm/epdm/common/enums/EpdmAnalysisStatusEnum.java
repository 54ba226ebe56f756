package kd.epm.epdm.common.enums;

/** Status of a query plan: a temporary one (made from a data model, not saved) or a formal one (saved). */
public enum EpdmAnalysisStatusEnum {

    Temp("1"), Formal("2");

    private final String code;

    EpdmAnalysisStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
