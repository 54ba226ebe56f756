package kd.epm.epdm.business.di.enums;

/**
 * How a source member of a mapping row is matched (its scope, stored by index): equal to it, in a list,
 * between two, like a pattern, or the opposite of each; and how a sheet cell writes it ("in(A1,A2)").
 */
public enum MapScopeEnum {

    EQUALS("1", ""),
    INCLUDE("2", "in"),
    RANGE("3", "between"),
    LIKE("4", "like"),
    NOT_EQUALS("5", "notequal"),
    NOT_INCLUDE("6", "notin"),
    NOT_RANGE("7", "notbetween"),
    NOT_LIKE("8", "notlike");

    private final String index;

    private final String keyword;

    MapScopeEnum(String index, String keyword) {
        this.index = index;
        this.keyword = keyword;
    }

    public String getIndex() {
        return index;
    }

    /** The word a sheet cell writes the scope with, empty for equal. */
    public String getKeyword() {
        return keyword;
    }

    /** The priority of a simple mapping row whose first source member is of the scope (a lower one first). */
    public int getLevel() {
        return Integer.parseInt(index) * 1000;
    }

    /** The scope of the index, or EQUALS. */
    public static MapScopeEnum getByIndex(String index) {
        for (MapScopeEnum scope : values()) {
            if (scope.index.equals(index)) {
                return scope;
            }
        }
        return EQUALS;
    }
}
