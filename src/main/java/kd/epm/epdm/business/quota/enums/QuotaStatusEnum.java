package kd.epm.epdm.business.quota.enums;

/**
 * The status of a quota (epdm_quota "status"): waiting to be published, published, void.
 */
public enum QuotaStatusEnum {

    QUOTA_STATUS_1("1"),
    QUOTA_STATUS_2("2"),
    QUOTA_STATUS_3("3");

    private final String code;

    QuotaStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
