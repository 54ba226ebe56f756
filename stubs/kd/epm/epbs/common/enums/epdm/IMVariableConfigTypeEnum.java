// Stand-in for the base module's ways an integrated model's variable has its value (kd.epm.epbs): computed
// by the program (an offset from the run time), or members of a dimension; the code is the name.
package kd.epm.epbs.common.enums.epdm;

public enum IMVariableConfigTypeEnum {

    ProgramCompute, DimensionMember;

    public String getCode() {
        return name();
    }

    public static IMVariableConfigTypeEnum getByCode(String code) {
        for (IMVariableConfigTypeEnum type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
