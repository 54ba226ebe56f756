// Stand-in for the host platform's label control (kd.bos): the text it shows is reported.
package kd.bos.form.control;

import kd.bos.runner.HostLog;

public class Label extends Control {

    public void setText(String text) {
        HostLog.add(getKey() + " text: " + text);
    }
}
