// Stand-in for the host platform's entry row click listener (kd.bos).
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
