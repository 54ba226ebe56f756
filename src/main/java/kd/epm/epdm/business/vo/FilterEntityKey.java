package kd.epm.epdm.business.vo;

/**
 * The field keys of an entry of filter rows: the field compared, how, with what value, the brackets and the
 * link to the next row. Its other keys (of the value's type and whether the value is a variable) are given
 * too, and not kept.
 */
public class FilterEntityKey {

    private final String field;

    private final String compare;

    private final String value;

    private final String leftBracket;

    private final String rightBracket;

    private final String link;

    public FilterEntityKey(String field, String compare, String leftBracket, String value, String dataType, String rightBracket, String link,
                           String var) {
        this.field = field;
        this.compare = compare;
        this.value = value;
        this.leftBracket = leftBracket;
        this.rightBracket = rightBracket;
        this.link = link;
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

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getLink() {
        return link;
    }
}
