// Stand-in for the base module's preset data models (kd.epm.epbs): the fixed id and number of each
// data model the product ships with (T_BCM_MDDATA: the consolidation app's data, a target of collections),
// and the form of the model's rows.
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPML_ACCOUNTORG(1001L, "t_epml_accountorg", "epml_accountorg"),
    T_EPML_ACCOUNTORG_L(1002L, "t_epml_accountorg_l", null),
    T_EPM_BALANCE(1003L, "t_epm_balance", "epdm_balance"),
    T_EPM_CASHFLOW(1004L, "t_epm_cashflow", "epml_cashflow"),
    T_EPM_VOUCHER(1005L, "t_epm_voucher", "epdm_voucher"),
    T_EPML_PERIOD(1006L, "t_epml_period", "epml_period"),
    T_BCM_MDDATA(1007L, "t_bcm_mddata", null);

    private final Long id;

    private final String number;

    private final String entity;

    DataModelPresetEnum(Long id, String number, String entity) {
        this.id = id;
        this.number = number;
        this.entity = entity;
    }

    /** The form the model's rows are kept through, or null. */
    public String getEntity() {
        return entity;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The id of the entity the model's rows are kept in as basedata, or null (none of these is). */
    public Long getRefEntityId() {
        return null;
    }

    /** The preset data model of the number (a table) in the catalog (of the number), or null: the presets are in the business catalog. */
    public static DataModelPresetEnum getDataModelPreset(String number, String catalogNumber) {
        if (!CataLogPresetEnum.EPM_BUSINESS.getNumber().equals(catalogNumber)) {
            return null;
        }
        for (DataModelPresetEnum preset : values()) {
            if (preset.number.equalsIgnoreCase(number)) {
                return preset;
            }
        }
        return null;
    }

    /** The preset data model of the id, or null. */
    public static DataModelPresetEnum getDataModelPreset(Long id) {
        for (DataModelPresetEnum preset : values()) {
            if (preset.id.equals(id)) {
                return preset;
            }
        }
        return null;
    }
}
