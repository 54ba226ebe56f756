package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;

/**
 * The columns a check list or report creates, by list property (a detail field is "detail.d_FIELD"),
 * and the group headers over them; with none, it shows the columns of its form.
 */
public class CheckCreateColumnParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Column> columns = new LinkedHashMap<>();

    private final Map<String, GroupColumn> groupColumns = new LinkedHashMap<>();

    public void addColumn(Column column) {
        columns.put(column.getPropertyKey(), column);
    }

    public void addColumn(GroupColumn column) {
        groupColumns.put(column.getFieldKey(), column);
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    public Map<String, GroupColumn> getGroupColumns() {
        return groupColumns;
    }

    /** Whether it creates columns. */
    public boolean isEnableCreate() {
        return !columns.isEmpty();
    }

    /** The column of the list property, or null. */
    public Column getColumn(String propertyKey) {
        return columns.get(propertyKey);
    }

    /** The columns of the detail rows. */
    public List<Column> getDetailColumnList() {
        return columns.values().stream().filter(Column::isDetail).collect(Collectors.toList());
    }

    /** The fields read from the detail rows. */
    public Set<String> getDetailSelectProperties() {
        return columns.values().stream().filter(Column::isDetail).map(Column::getFieldKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The properties of the record's own columns. */
    public Set<String> getMainSelectProperties() {
        return columns.values().stream().filter(column -> !column.isDetail()).map(Column::getPropertyKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Puts the columns of the first fields first and those of the last fields last, in the order given. */
    public void sort(List<String> first, List<String> last) {
        List<String> keys = columns.values().stream().map(Column::getFieldKey).collect(Collectors.toList());
        CheckCreateColumnHelper.dealFieldsOrder(keys, first, last);
        Map<String, Column> sorted = new LinkedHashMap<>();
        for (String key : keys) {
            columns.values().stream().filter(column -> column.getFieldKey().equals(key) && !sorted.containsValue(column)).findFirst()
                    .ifPresent(column -> sorted.put(column.getPropertyKey(), column));
        }
        columns = sorted;
    }
}
