// Stand-in for the host platform's entry grid (kd.bos): the table of an entry's rows, with its row
// and cell click listeners; a row clicked is the row selected. Column properties set are reported.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.runner.HostLog;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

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

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks the cell of a field in a row (from 0): the cell listeners are told. */
    public void cellClick(String fieldKey, int row) {
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    public void setColumnProperty(String column, String property, Object value) {
        HostLog.add(getKey() + "." + column + " " + property + ": " + value);
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        rowClickListeners.clear();
        cellClickListeners.clear();
    }
}
