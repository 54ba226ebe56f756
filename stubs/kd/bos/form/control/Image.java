// Stand-in for the host platform's image control (kd.bos): a picture the user may upload a file onto;
// its upload listeners are told the file's URL.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads a file, of the URL. */
    public void upload(String url) {
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(new UploadEvent(this, new Object[]{url}));
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }
}
