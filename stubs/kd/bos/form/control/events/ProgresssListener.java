// Stand-in for the host platform's progress listener (kd.bos): told at each poll of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
