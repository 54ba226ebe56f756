package kd.epm.epdm.common.check.enums;

/**
 * The kinds of check template (epml_checktmpl.checktype): internal transactions or cash flows.
 */
public enum CheckTmplTypeEnum {

    intr("intr"),
    cash("cash");

    private final String code;

    CheckTmplTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The kind of the code, or null. */
    public static CheckTmplTypeEnum getByCode(String code) {
        for (CheckTmplTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
