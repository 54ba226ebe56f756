// Stand-in for the host platform's row selection listener of a grid (kd.bos).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    void selectRowsChange(SelectRowsEvent event);
}
