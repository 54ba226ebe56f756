// Stand-in for the host platform's HTML control (kd.bos): the text it shows, recorded by the view.
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String content) {
        getView().updateControlMetadata(getKey(), java.util.Collections.singletonMap("content", content));
    }
}
