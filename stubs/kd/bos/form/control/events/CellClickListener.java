// Stand-in for the host platform's cell click listener of a grid (kd.bos).
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
