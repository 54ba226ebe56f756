// Stand-in for the host platform's toolbar (kd.bos): its item click listeners, and the controls put in
// or taken out of it at run time.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.runner.HostLog;

public class Toolbar extends Control implements kd.bos.form.control.events.ISuportClick {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private final List<Map<String, Object>> items = new ArrayList<>();

    /** Adds a listener; one already listening is told once. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Whether anything listens to this toolbar's items. */
    public boolean hasItemClickListeners() {
        return !itemClickListeners.isEmpty();
    }

    /** The user clicks an item: the listeners are told, unless one cancels it first. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }

    /** Removes the controls of the keys from the toolbar. */
    public void deleteControls(String[] keys) {
        for (String key : keys) {
            items.removeIf(item -> key.equals(item.get("key")));
        }
    }

    /** Puts controls (their metadata) into the toolbar at the index; the user sees them. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        items.addAll(Math.min(index, items.size()), controls);
        controls.forEach(control -> HostLog.add(getKey() + " shows " + control.get("key") + " " + control.get("name") + " " + control.get("items")));
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        itemClickListeners.clear();
    }
}
