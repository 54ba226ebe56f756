// Stand-in for the base module's aggregation functions of a data query (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum DataQueryGroupActionEnum {
    SUM, COUNT, AVG, MAX, MIN
}
