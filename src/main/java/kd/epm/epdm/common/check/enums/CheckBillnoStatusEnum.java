package kd.epm.epdm.common.check.enums;

/**
 * The status of a check scenario or an elimination plan (billstatus): enabled (B) or not (A).
 */
public enum CheckBillnoStatusEnum {

    EABLE("B"),
    UNEABLE("A");

    private final String status;

    CheckBillnoStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
