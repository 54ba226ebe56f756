// Stand-in for the host platform's tree control (kd.bos): the nodes it shows, the focused node (with
// whether it has children), the checked nodes, and its node click, double-click and check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.runner.HostLog;

public class TreeView extends Control {

    private boolean rootVisible = true;

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    private final TreeState treeState = new TreeState();

    private TreeNode root;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Checks the nodes (a missing node is passed over). */
    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node != null && !treeState.checkedNodeIds.contains(node.getId())) {
                treeState.checkedNodeIds.add(node.getId());
            }
        }
        HostLog.add(getKey() + " checked: " + treeState.checkedNodeIds);
    }

    /** Opens a node; nothing to show here. */
    public void expand(String nodeId) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void deleteAllNodes() {
        root = null;
    }

    /** Removes the node of the id (with those under it). */
    public void deleteNode(String nodeId) {
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        TreeNode parent = node == null || node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
        if (parent != null) {
            parent.getChildren().remove(node);
            HostLog.add(getKey() + " node deleted: " + node.getText() + " [" + nodeId + "]");
        }
    }

    public void addNode(TreeNode node) {
        root = node;
        HostLog.add(getKey() + " nodes: " + describe(node));
    }

    public void focusNode(TreeNode node) {
        if (node.getId().equals(treeState.getFocusNodeId())) {
            return;
        }
        treeState.focusNode = new HashMap<>();
        treeState.focusNode.put("id", node.getId());
        treeState.focusNode.put("parentid", node.getParentid());
        treeState.focusNode.put("text", node.getText());
        treeState.focusNode.put("isParent", !node.getChildren().isEmpty());
        HostLog.add(getKey() + " focus: " + node.getText() + " [" + node.getId() + "]");
    }

    /** The user clicks a node: it takes the focus and the listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        if (node != null) {
            focusNode(node);
        }
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user clicks the node of the id, wherever it is in the tree. */
    public void clickNode(String nodeId) {
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** The user double-clicks the node of the id: it takes the focus and the listeners are told. */
    public void doubleClickNode(String nodeId) {
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        if (node != null) {
            focusNode(node);
        }
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeDoubleClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }

    private static String describe(TreeNode node) {
        StringBuilder text = new StringBuilder(node.getText() + "[" + node.getId() + "]");
        if (!node.getChildren().isEmpty()) {
            List<String> children = new ArrayList<>();
            node.getChildren().forEach(child -> children.add(describe(child)));
            text.append(" {").append(String.join(", ", children)).append("}");
        }
        return text.toString();
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
        checkListeners.clear();
    }

    /** The tree's client state: the focused node as id, parentid and text. */
    public static class TreeState {

        private Map<String, Object> focusNode;

        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        /** The focused node; with none focused, an empty state. */
        public Map<String, Object> getFocusNode() {
            return focusNode == null ? new java.util.HashMap<>() : focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }

    /** Whether the root node shows (the host draws it; nothing here depends on it). */
    public void setRootVisible(boolean visible) {
        this.rootVisible = visible;
    }
}
