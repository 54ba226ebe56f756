// Stand-in for the host platform's contract of a control whose items are clicked (kd.bos).
package kd.bos.form.control.events;

public interface ISuportClick {

    void addItemClickListener(ItemClickListener listener);
}
