// Stand-in for the host platform's grid base (kd.bos): the rows selected in it, kept as its client state,
// and the listeners of its hyperlinks.
package kd.bos.form.control;

public class AbstractGrid extends Control {

    private int[] selectRows = new int[0];

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperLinkClickListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row (from 0): the listeners are told. */
    public void hyperLinkClick(String fieldName, int row) {
        for (kd.bos.form.events.HyperLinkClickListener listener : new java.util.ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        hyperLinkClickListeners.clear();
    }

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
