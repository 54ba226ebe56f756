package kd.epm.epdm.business.quota.enums;

/**
 * The kinds of quota (rows of epdm_quota_type_select carry their numbers): each is edited in a form of its
 * own and shown with an icon of its own.
 */
public enum QuotaResTypeEnum {

    DM_QUOTA("DmQuota", "epdm_quotaedit_dm", "dm_quota.png"),
    OLAP_QUOTA("OlapQuota", "epdm_quotaedit_olap", "olap_quota.png"),
    SQL_QUOTA("SqlQuota", "epdm_quotaedit_sql", "sql_quota.png");

    private final String number;

    private final String editFormId;

    private final String iconUrl;

    QuotaResTypeEnum(String number, String editFormId, String iconUrl) {
        this.number = number;
        this.editFormId = editFormId;
        this.iconUrl = iconUrl;
    }

    public String getNumber() {
        return number;
    }

    public String getEditFormId() {
        return editFormId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** The kind of the number, or null. */
    public static QuotaResTypeEnum get(String number) {
        for (QuotaResTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
