// Stand-in for the host platform's tree node check listener (kd.bos).
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
