// Stand-in for the base module's balance directions (kd.epm.epbs): debit, credit or none, stored by index.
package kd.epm.epbs.common.enums.model;

public enum DrCRDirectEnum {
    DEBIT("1", "借"), CREDIT("-1", "贷"), NONE("0", "无");

    private final String index;

    private final String name;

    DrCRDirectEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The direction of the index; an unknown index is none. */
    public static DrCRDirectEnum get(String index) {
        for (DrCRDirectEnum direct : values()) {
            if (direct.index.equals(index)) {
                return direct;
            }
        }
        return NONE;
    }

    /** The direction of the name, or null. */
    public static DrCRDirectEnum getByName(String name) {
        for (DrCRDirectEnum direct : values()) {
            if (direct.name.equals(name)) {
                return direct;
            }
        }
        return null;
    }
}
