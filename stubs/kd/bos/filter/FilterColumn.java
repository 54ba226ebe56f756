// Stand-in for the host platform's list filter column (kd.bos): a field the filter panel offers, with
// the value it starts with.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
