// Stand-in for the host platform's tree node click listener (kd.bos).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
