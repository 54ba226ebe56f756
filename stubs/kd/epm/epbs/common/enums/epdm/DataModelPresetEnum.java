// Stand-in for the base module's preset data models (kd.epm.epbs): the fixed id and number of each
// data model the product ships with.
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPML_ACCOUNTORG(1001L, "t_epml_accountorg"),
    T_EPML_ACCOUNTORG_L(1002L, "t_epml_accountorg_l"),
    T_EPM_BALANCE(1003L, "t_epm_balance"),
    T_EPM_CASHFLOW(1004L, "t_epm_cashflow"),
    T_EPM_VOUCHER(1005L, "t_epm_voucher"),
    T_EPML_PERIOD(1006L, "t_epml_period");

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
}
