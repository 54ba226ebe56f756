// Stand-in for the host platform's listener of a tree node's children being asked for (kd.bos): a tree
// entry grid row is expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
