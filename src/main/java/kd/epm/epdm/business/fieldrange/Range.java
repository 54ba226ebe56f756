package kd.epm.epdm.business.fieldrange;

/**
 * A value of a range of a dimension.
 */
public class Range {
}
