// Stand-in for the host platform's filter listener of a bill list (kd.bos).
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent event);
}
