// Stand-in for the base module's kinds of database link (kd.epm.epbs): the app's own database (SELF) and the
// database of the account (CURRENTDB), whose tables are named with the account's suffix.
package kd.epm.epbs.common.enums;

public enum DBTypeEnum {
    SELF, CURRENTDB
}
