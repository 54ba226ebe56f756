// Stand-in for the host platform's entry grid (kd.bos): the table of an entry's rows, with its row
// click listeners; a row clicked is the row selected.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row (from 0): the listeners are told. */
    public void rowClick(int row) {
        selectRows = new int[]{row};
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The rows selected (from 0). */
    public int[] getSelectRows() {
        return selectRows;
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        rowClickListeners.clear();
    }
}
