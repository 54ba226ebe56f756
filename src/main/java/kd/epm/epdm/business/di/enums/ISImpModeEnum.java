package kd.epm.epdm.business.di.enums;

/**
 * How a task imports into its target (importmode): over what is there, in place of a range (which the
 * target's other dimensions give), or added to it.
 */
public enum ISImpModeEnum {

    COVERIMPORT("1"),
    REPLACEIMPORT("2"),
    ADDIMPORT("3");

    private final String code;

    ISImpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
