// Stand-in for the base module's first-level tabs of a data role's permission (kd.epm.epbs): the keys of the
// tabs under each start with its name in lower case.
package kd.epm.epbs.common.enums;

public enum AuthTypeTabEnum {
    BIZ, REFMODEL
}
