// Stand-in for the base module's field data types (kd.epm.epbs): the number a field's data type holds.
package kd.epm.epbs.common.enums;

public enum DbFieldDateTypeEnum {
    VARCHAR("varchar"), DECIMAL("decimal"), DATETIME("datetime");

    private final String number;

    DbFieldDateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
