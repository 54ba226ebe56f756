// Stand-in for the base module's data model types (kd.epm.epbs): the number a data model's "type" holds.
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataTable("datatable");

    private final String number;

    ResourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
