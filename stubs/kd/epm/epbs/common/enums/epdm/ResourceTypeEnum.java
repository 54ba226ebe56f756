// Stand-in for the base module's data model types (kd.epm.epbs): the number a data model's "type" holds
// (a data table, a data structure of a model, a data entity).
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataTable("datatable"),
    DataStruct("datastruct"),
    DataEntity("dataentity");

    private final String number;

    ResourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
