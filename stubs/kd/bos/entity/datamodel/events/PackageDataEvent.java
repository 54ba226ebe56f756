// Stand-in for the host platform's cell packaging event (kd.bos): the column (source), the row and the
// text shown.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;

    private Object formatValue;

    private final List<String> noMergeKey = new ArrayList<>();

    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /** The key of the column packaged. */
    public String getColKey() {
        return getSource() instanceof AbstractColumnDesc ? ((AbstractColumnDesc) getSource()).getKey() : null;
    }

    /** The fields whose cell of this row shows no link. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    /** The fields whose cell of this row does not merge with the one above. */
    public List<String> getNoMergeKey() {
        return noMergeKey;
    }
}
