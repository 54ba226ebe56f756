// Stand-in for the host platform's descriptor of a field column of a list (kd.bos).
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
