// Stand-in for the host platform's list column event (kd.bos): the columns a list is about to show.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String key) {
        return listColumns.stream().filter(c -> key.equals(c.getListFieldKey())).findFirst().orElse(null);
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
