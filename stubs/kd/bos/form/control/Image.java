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

    /** The user uploads a file, of the URL; once it is up, the listeners are told again (afterUpload). */
    public void upload(String url) {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        UploadEvent event = new UploadEvent(this, new Object[]{url}, new Object[]{path.substring(path.lastIndexOf('/') + 1)});
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(event);
        }
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.afterUpload(event);
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }
}
