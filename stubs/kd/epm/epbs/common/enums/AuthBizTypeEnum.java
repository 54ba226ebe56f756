// Stand-in for the base module's kinds of business a data role is authorised on (kd.epm.epbs): rows of a
// business entity, or rows of a data model named by a reference model.
package kd.epm.epbs.common.enums;

public enum AuthBizTypeEnum {
    BIZ, REF_MODEL
}
