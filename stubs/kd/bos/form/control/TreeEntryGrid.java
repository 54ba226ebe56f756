// Stand-in for the host platform's tree entry grid (kd.bos): an entry grid whose rows are selected by the
// user or a plug-in; its selection listeners are told of each change.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.runner.HostLog;

public class TreeEntryGrid extends EntryGrid {

    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** Selects the rows (from 0), the focus on one of them (-1: none). */
    public void selectRows(int[] rows, int focusRow) {
        setSelectRows(rows);
        HostLog.add(getKey() + " selects rows " + Arrays.toString(rows));
        for (SelectRowsEventListener listener : new ArrayList<>(selectRowsListeners)) {
            listener.selectRowsChange(new SelectRowsEvent(this));
        }
    }

    /** The user clicks a row: it joins the selection. */
    @Override
    public void rowClick(int row) {
        int[] rows = Arrays.copyOf(getSelectRows(), getSelectRows().length + 1);
        rows[rows.length - 1] = row;
        selectRows(rows, row);
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        selectRowsListeners.clear();
    }
}
