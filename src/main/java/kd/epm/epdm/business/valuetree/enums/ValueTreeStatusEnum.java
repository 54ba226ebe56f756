package kd.epm.epdm.business.valuetree.enums;

/**
 * Status of a value tree scheme: saved but not deployed, or deployed.
 */
public enum ValueTreeStatusEnum {

    /** Saved; new trees start here and a revoked tree returns here. */
    VALUETREE_STATUS_1("1"),

    /** Deployed. */
    VALUETREE_STATUS_2("2");

    private final String code;

    ValueTreeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
