// Stand-in for the host platform's toolbar (kd.bos): its item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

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

    @Override
    public void resetListeners() {
        super.resetListeners();
        itemClickListeners.clear();
    }
}
