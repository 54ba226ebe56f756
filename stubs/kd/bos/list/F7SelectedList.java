// Stand-in for the host platform's selected list control (kd.bos): the items it shows are reported; its
// removal listeners are kept.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.runner.HostLog;

public class F7SelectedList extends Control {

    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    /** The items shown, in place of the last ones. */
    public void addItems(List<ValueTextItem> items) {
        HostLog.add(getKey() + " items: " + items);
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        removeListeners.clear();
    }
}
