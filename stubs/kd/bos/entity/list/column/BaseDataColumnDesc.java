// Stand-in for the host platform's descriptor of a basedata field column of a list (kd.bos).
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends ColumnDesc {

    public BaseDataColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
