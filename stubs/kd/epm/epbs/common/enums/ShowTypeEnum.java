// Stand-in for the base module's display types (kd.epm.epbs): a name, or number and name.
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NAME, NUMNAME
}
