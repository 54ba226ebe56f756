// Stand-in for the host platform's report column sort and filter settings (kd.bos): ordering and
// filtering a report is the browser's part, so they are not kept here.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setFilter(boolean filter) {
    }

    public void setSort(boolean sort) {
    }
}
