// Stand-in for the base module's kinds of an integrated model's variable (kd.epm.epbs): preset (Default)
// or added by the user (Custom); the code is the name.
package kd.epm.epbs.common.enums.epdm;

public enum IMVariableTypeEnum {

    Default, Custom;

    public String getCode() {
        return name();
    }

    public static IMVariableTypeEnum getByCode(String code) {
        for (IMVariableTypeEnum type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
