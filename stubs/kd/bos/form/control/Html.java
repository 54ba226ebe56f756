// Stand-in for the host platform's HTML control (kd.bos): the content it shows, recorded by the view.
package kd.bos.form.control;

import kd.bos.runner.HostLog;

public class Html extends Control {

    private String content;

    public void setConent(String content) {
        this.content = content;
        if (getView() != null) {
            getView().updateControlMetadata(getKey(), java.util.Collections.singletonMap("content", content));
        } else {
            HostLog.add(getKey() + " shows " + content);
        }
    }

    public String getContent() {
        return content;
    }
}
