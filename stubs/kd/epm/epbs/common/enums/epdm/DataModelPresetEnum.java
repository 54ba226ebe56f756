// Stand-in for the base module's preset data models (kd.epm.epbs): the fixed id and number of each
// data model the product ships with (T_BCM_MDDATA: the consolidation app's data, a target of collections).
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPML_ACCOUNTORG(1001L, "t_epml_accountorg"),
    T_EPML_ACCOUNTORG_L(1002L, "t_epml_accountorg_l"),
    T_EPM_BALANCE(1003L, "t_epm_balance"),
    T_EPM_CASHFLOW(1004L, "t_epm_cashflow"),
    T_EPM_VOUCHER(1005L, "t_epm_voucher"),
    T_EPML_PERIOD(1006L, "t_epml_period"),
    T_BCM_MDDATA(1007L, "t_bcm_mddata");

    private final Long id;

    private final String number;

    DataModelPresetEnum(Long id, String number) {
        this.id = id;
        this.number = number;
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
