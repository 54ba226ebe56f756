// Stand-in for the host platform's split container (kd.bos): a panel it collapses is reported.
package kd.bos.form.control;

import kd.bos.runner.HostLog;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide) {
            HostLog.add(getKey() + " hides its " + direction + " panel");
        }
    }
}
