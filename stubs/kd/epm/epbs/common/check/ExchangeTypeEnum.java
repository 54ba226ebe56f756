// Stand-in for the base module's rate kinds of an account (kd.epm.epbs): which rate converts it.
package kd.epm.epbs.common.check;

public enum ExchangeTypeEnum {
    periodend("periodend", "期末汇率"),
    average("average", "平均汇率"),
    userdefine("userdefine", "自定义汇率");

    private final String code;

    private final String name;

    ExchangeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The kind of the code, or null. */
    public static ExchangeTypeEnum getByCode(String code) {
        for (ExchangeTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** The kind of the name, or null. */
    public static ExchangeTypeEnum getByName(String name) {
        for (ExchangeTypeEnum type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
