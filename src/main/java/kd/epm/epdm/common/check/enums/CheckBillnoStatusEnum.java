package kd.epm.epdm.common.check.enums;

/**
 * The status of a check scenario (billstatus): enabled or not.
 */
public enum CheckBillnoStatusEnum {

    EABLE("1"),
    UNEABLE("0");

    private final String status;

    CheckBillnoStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
