// Stand-in for the host platform's listener of an entry grid's data binding (kd.bos).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
