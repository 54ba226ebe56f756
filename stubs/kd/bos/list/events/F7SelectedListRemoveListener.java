// Stand-in for the host platform's removal listener of a selected list (kd.bos).
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent event);
}
