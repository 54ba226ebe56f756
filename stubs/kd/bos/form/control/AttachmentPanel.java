// Stand-in for the host platform's attachment panel (kd.bos): files the user uploads or removes; its
// upload listeners are told.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads files, each {url, name, type}. */
    public void upload(Object... files) {
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.afterUpload(new UploadEvent(this, files));
        }
    }

    /** The user removes the files uploaded. */
    public void remove() {
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.afterRemove(new UploadEvent(this, new Object[0]));
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }
}
