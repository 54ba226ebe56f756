// Stand-in for the host platform's progress bar (kd.bos): once started, the browser polls it (its
// listeners are told) until it is stopped; each poll shows the progress a listener gives.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.runner.HostLog;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPercent(int percent) {
        HostLog.add(getKey() + " " + percent + "%");
    }

    public void setPercent(int percent, String text) {
        HostLog.add(getKey() + " " + percent + "% " + text);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        HostLog.add(getKey() + " stopped");
    }

    public boolean isRunning() {
        return running;
    }

    /** The browser polls the bar once. */
    public void poll() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        if (event.getProgress() != null) {
            HostLog.add(getKey() + " " + event.getProgress() + "%");
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }
}
