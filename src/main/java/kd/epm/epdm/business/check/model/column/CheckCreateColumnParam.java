package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The columns a check list or report creates, by field key; with none, it shows the columns of its
 * form.
 */
public class CheckCreateColumnParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Column> columns = new LinkedHashMap<>();

    public Map<String, Column> getColumns() {
        return columns;
    }

    /** Whether it creates columns. */
    public boolean isEnableCreate() {
        return !columns.isEmpty();
    }

    public Column getColumn(String fieldKey) {
        return columns.get(fieldKey);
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
}
