package kd.epm.epdm.business.vo;

/**
 * The field keys of an entry of filter rows: the field compared, how, and with what value. Its other keys
 * (of the value's type, the brackets, the link to the next row and whether the value is a variable) are
 * given too; the conditions made here take no brackets or links, so they are not kept.
 */
public class FilterEntityKey {

    private final String field;

    private final String compare;

    private final String value;

    public FilterEntityKey(String field, String compare, String leftBracket, String value, String dataType, String rightBracket, String link,
                           String var) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getCompare() {
        return compare;
    }

    public String getValue() {
        return value;
    }
}
