// Stand-in for the host platform's list column descriptor (kd.bos): the field a cell shows.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    private final String fieldKey;

    protected AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getKey() {
        return fieldKey;
    }
}
