// Stand-in for the host platform's upload event (kd.bos): the files uploaded, each {url, name, type}.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private final Object[] urls;

    private final Object[] names;

    public UploadEvent(Object source, Object[] urls) {
        this(source, urls, new Object[0]);
    }

    public UploadEvent(Object source, Object[] urls, Object[] names) {
        super(source);
        this.urls = urls;
        this.names = names;
    }

    /** The names of the files uploaded. */
    public Object[] getNames() {
        return names;
    }

    public Object[] getUrls() {
        return urls;
    }
}
