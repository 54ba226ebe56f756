// Stand-in for the base module's account types (kd.epm.epbs): a code stored with an account and a name shown.
package kd.epm.epbs.common.check;

public enum AccountTypeEnum {
    asset("asset", "资产类"),
    liability("liability", "负债类"),
    profit("profit", "损益类"),
    cash_in("cash_in", "现金流入类"),
    cash_out("cash_out", "现金流出类");

    private final String code;

    private final String name;

    AccountTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The type of the code, or null. */
    public static AccountTypeEnum getByCode(String code) {
        for (AccountTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** The type of the name, or null. */
    public static AccountTypeEnum getByName(String name) {
        for (AccountTypeEnum type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
