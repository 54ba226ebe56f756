// Stand-in for the base module's data types of the fields of business tables (kd.epm.epbs): the field data
// type number each is kept as.
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    STRING("varchar");

    private final String dbFieldDateTypeNumber;

    BizModelErDataTypeEnum(String dbFieldDateTypeNumber) {
        this.dbFieldDateTypeNumber = dbFieldDateTypeNumber;
    }

    public String getDbFieldDateTypeNumber() {
        return dbFieldDateTypeNumber;
    }
}
