// Stand-in for the host platform's bill list control (kd.bos). A refresh marks the list; the host then
// loads it once: the list plug-ins add their filters and the rows of the bill entity that pass are shown.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BillList extends Control {

    public static final String KEY = "billlistap";

    private boolean loaded;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private Object focusRowPkId;

    private List<Map<String, Object>> rows = new ArrayList<>();

    public EntityType getEntityType() {
        return MetadataServiceHelper.getDataEntityType(((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
    }

    public void refresh() {
        loaded = false;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user selects rows; the last one has the focus. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
            focusRowPkId = pk;
        }
    }

    /** The rows shown. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /** Loads the list if it is new or was refreshed since it last loaded. */
    public void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        SetFilterEvent event = new SetFilterEvent(this);
        for (IFormPlugin plugin : ((FormView) getView()).getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        String entity = getEntityType().getName();
        rows = MemoryStore.select(entity, event.getQFilters().toArray(new QFilter[0]), null);
        List<String> shown = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            shown.add(String.valueOf(row.containsKey("number") ? row.get("number") : row.get("id")));
        }
        HostLog.add(getKey() + " shows " + entity + ": " + shown);
    }
}
