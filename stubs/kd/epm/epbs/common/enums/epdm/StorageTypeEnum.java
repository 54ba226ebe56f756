// Stand-in for the base module's ways an integrated model's data is stored (kd.epm.epbs): by variables (0)
// or the full table (1); by variables, the rows are overwritten (2), merged (3) or replaced (4).
package kd.epm.epbs.common.enums.epdm;

public enum StorageTypeEnum {

    variable("0"), fullTable("1"), overwrite("2"), merge("3"), replace("4");

    private final String code;

    StorageTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of the code; an unknown code is the full table. */
    public static StorageTypeEnum getEnum(String code) {
        for (StorageTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return fullTable;
    }
}
