// Stand-in for the host platform's tree node click listener (kd.bos).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
