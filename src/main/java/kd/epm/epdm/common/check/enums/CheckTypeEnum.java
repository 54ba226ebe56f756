package kd.epm.epdm.common.check.enums;

/**
 * How a scenario checks: by voucher details or by balances (epml_checkscenario.checktype).
 */
public enum CheckTypeEnum {

    DETAIL("detail"),
    BALANCE("balance");

    private final String type;

    CheckTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The check type of the value; any other value is a balance check. */
    public static CheckTypeEnum getByType(String type) {
        return DETAIL.type.equals(type) ? DETAIL : BALANCE;
    }
}
