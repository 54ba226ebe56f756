// Stand-in for the host platform's tab container (kd.bos): the tab page shown.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.runner.HostLog;

public class Tab extends Control {

    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        HostLog.add(getKey() + " shows " + tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
