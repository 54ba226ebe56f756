// Stand-in for the host platform's HTML control (kd.bos): the content it shows.
package kd.bos.form.control;

import kd.bos.runner.HostLog;

public class Html extends Control {

    private String content;

    public void setConent(String content) {
        this.content = content;
        HostLog.add(getKey() + " shows " + content);
    }

    public String getContent() {
        return content;
    }
}
