// Stand-in for the host platform's entry grid (kd.bos): the table of an entry's rows, with its row
// and cell click listeners; a row clicked is the row selected. Column properties set are reported. Its data
// bind listeners are kept (the runner binds no grid data to a browser, so none is told).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.runner.HostLog;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row (from 0): the listeners are told. */
    public void rowClick(int row) {
        setSelectRows(new int[]{row});
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The rows the host selects (as a row it adds), no listener told. */
    public void selectRows(int[] rows) {
        setSelectRows(rows);
    }

    /** Selects the one row (from 0). */
    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks a cell (its field, the row from 0): the row is selected, the listeners told. */
    public void cellClick(String fieldKey, int row) {
        setSelectRows(new int[]{row});
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The editors of the entry's fields (those metadata.json declares for "FORM.ENTRY"). */
    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        List<kd.bos.form.field.FieldEdit> edits = new ArrayList<>();
        String entry = getView().getFormShowParameter().getFormId() + "." + getKey();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType(entry).getProperties()) {
            kd.bos.form.field.FieldEdit edit = new kd.bos.form.field.FieldEdit();
            edit.setKey(property.getName());
            edit.setView(getView());
            edits.add(edit);
        }
        return edits;
    }

    public void setColumnProperty(String column, String property, Object value) {
        HostLog.add(getKey() + "." + column + " " + property + ": " + value);
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        rowClickListeners.clear();
        cellClickListeners.clear();
        dataBindListeners.clear();
    }
}
