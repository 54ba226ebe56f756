// Stand-in for the host platform's filter panel event (kd.bos): the common filter columns, and the
// columns plug-ins add.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public void addFilterColumn(FilterColumn column) {
        commonFilterColumns.add(column);
    }
}
