// Stand-in for the host platform's selected list row (kd.bos).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private String number;

    private final int rowKey;

    private String name;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this(primaryKeyValue, number, -1);
    }

    /** A row of the id, selected (or not: the host keeps both; here it is the row alone). */
    public ListSelectedRow(Object primaryKeyValue, boolean selected) {
        this(primaryKeyValue, null);
    }

    public ListSelectedRow(Object primaryKeyValue, String number, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.rowKey = rowKey;
    }

    /** The row's position in the whole list, counted from 0 across pages. */
    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
