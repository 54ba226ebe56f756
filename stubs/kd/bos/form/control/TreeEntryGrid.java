// Stand-in for the host platform's tree entry grid (kd.bos): an entry grid whose rows are selected by the
// user or a plug-in; its selection listeners are told of each change, its query listeners of a row
// expanded (which loads the row's children).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.runner.HostLog;

public class TreeEntryGrid extends EntryGrid {

    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    /** The user expands the row (from 0): the query listeners are asked for its children. */
    public void expand(int row) {
        HostLog.add(getKey() + " expands row " + row);
        for (TreeNodeQueryListener listener : new ArrayList<>(treeNodeQueryListeners)) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, null, null, row));
        }
    }

    /** Shows the rows (from 0) folded. */
    public void collapse(int... rows) {
        HostLog.add(getKey() + " folds rows " + Arrays.toString(rows));
    }

    /** Whether the rows show folded when loaded. */
    public void setCollapse(boolean collapse) {
    }

    /** Selects the one row (from 0), the focus on it. */
    @Override
    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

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

    /** The user clicks a row: it alone is selected. */
    @Override
    public void rowClick(int row) {
        selectRows(new int[]{row}, row);
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        selectRowsListeners.clear();
        treeNodeQueryListeners.clear();
    }
}
