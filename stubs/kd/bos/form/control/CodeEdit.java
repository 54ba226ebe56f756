// Stand-in for the host platform's code editor control (kd.bos): the text it shows is reported (its lines
// joined by " / ").
package kd.bos.form.control;

import kd.bos.runner.HostLog;

public class CodeEdit extends Control {

    public void setText(String text) {
        HostLog.add(getKey() + " text: " + (text == null ? null : text.trim().replace("\n", " / ")));
    }
}
