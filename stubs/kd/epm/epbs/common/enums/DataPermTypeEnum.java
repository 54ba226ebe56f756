// Stand-in for the base module's kinds of data permission (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    READ, READ_WRITE
}
