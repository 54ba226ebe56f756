// Stand-in for the base module's aggregate functions of a grouped data query (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum DataQueryGroupActionEnum {

    SUM, COUNT, MAX, MIN, AVG
}
