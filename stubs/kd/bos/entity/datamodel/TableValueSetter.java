// Stand-in for the host platform's table value setter (kd.bos): rows of values of the fields added, to
// create as entry rows at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();

    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object[] values) {
        rows.add(values);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object[] getRow(int index) {
        return rows.get(index);
    }
}
