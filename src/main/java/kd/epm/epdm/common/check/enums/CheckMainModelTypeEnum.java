package kd.epm.epdm.common.check.enums;

/**
 * The data models of a check scenario: each is stored through a form (its entity) of its own, by route.
 */
public enum CheckMainModelTypeEnum {

    VOURCHER("voucher", "epml_checkvoucher"),
    BALANCE("balance", "epml_checkbalance"),
    CHECKSUM("checksum", "epml_chksum"),
    CHECKDETAIL("checkdetail", "epml_chkdetail"),
    ELIMINATE("eliminate", "epml_elimrecord");

    private final String code;

    private final String formNum;

    CheckMainModelTypeEnum(String code, String formNum) {
        this.code = code;
        this.formNum = formNum;
    }

    public String getCode() {
        return code;
    }

    /** The form the model's rows are stored through. */
    public String getFormNum() {
        return formNum;
    }

    /** The model of the code, or null. */
    public static CheckMainModelTypeEnum getByCode(String code) {
        for (CheckMainModelTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
