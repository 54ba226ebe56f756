// Stand-in for the base module's selection list with a tree (kd.epm.epbs): when the page opens, the tree
// (treeviewap) is built from the tree context the plug-in gives, by the builder it gives; a click on a node
// refreshes the list, which the plug-in filters by the focused node and its data.
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

public abstract class AbstractTreeListF7Plugin extends AbstractListPlugin implements TreeNodeClickListener {

    private static final String TREE = "treeviewap";

    /** The page cache key of the node last clicked. */
    protected static final String NODE_ID = "nodeId";

    protected abstract DynamicTreeContext getDynamicTreeContext();

    protected SimpleDynamicTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void initialize() {
        super.initialize();
        ((TreeView) getView().getControl(TREE)).addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getTreeBuilder(getDynamicTreeContext()).buildTree(getView().getControl(TREE));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        ((BillList) getView().getControl(BillList.KEY)).refresh();
    }

    protected String getFocusNodeId() {
        return ((TreeView) getView().getControl(TREE)).getTreeState().getFocusNodeId();
    }

    /** The data of the node of the id (its values of the context's select fields), or null. */
    protected Map<String, Object> getNodeData(String nodeId) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(getView().getControl(TREE));
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        return node == null ? null : (Map<String, Object>) node.getData();
    }
}
