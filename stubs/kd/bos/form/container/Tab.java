// Stand-in for the host platform's tab container (kd.bos): the tab page shown; its tab select listeners
// are told of the page shown.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.runner.HostLog;

public class Tab extends Control {

    private String currentTab;

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        HostLog.add(getKey() + " shows " + tabKey);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
