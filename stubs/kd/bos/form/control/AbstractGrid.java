// Stand-in for the host platform's grid base (kd.bos): the rows selected in it, kept as its client state.
package kd.bos.form.control;

public class AbstractGrid extends Control {

    private int[] selectRows = new int[0];

    /** The rows selected (from 0). */
    public int[] getSelectRows() {
        return selectRows;
    }

    protected void setSelectRows(int[] rows) {
        selectRows = rows;
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows);
    }

    /** The grid's client state. */
    public static class EntryState {

        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
