// Stand-in for the base module's tree builder (kd.epm.epbs): puts a built tree into a tree control,
// focuses the wanted node (else the root; when so set, the root's first child in place of the root) and
// keeps the tree in the page cache.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeBuilder<C> {

    private static final String CACHE_KEY = "epbs_tree_root_";

    protected final C _cxt;

    private TreeView treeView;

    private TreeNode focus;

    private TreeNode root;

    protected AbstractTreeBuilder(C context) {
        this._cxt = context;
    }

    /** The whole tree, under its root. */
    protected abstract TreeNode buildRoot();

    protected abstract String getFocusTreeId();

    /** Whether the root's first child takes the focus when no node, or the root, is wanted. */
    protected boolean isClickFirstChild() {
        return false;
    }

    public AbstractTreeBuilder<C> buildTree(TreeView tv) {
        treeView = tv;
        root = buildRoot();
        tv.deleteAllNodes();
        tv.addNode(root);
        TreeNode wanted = root.getTreeNode(getFocusTreeId());
        if ((wanted == null || wanted == root) && isClickFirstChild() && !root.getChildren().isEmpty()) {
            wanted = root.getChildren().get(0);
        }
        focus = wanted == null ? root : wanted;
        tv.focusNode(focus);
        tv.getView().getPageCache().put(CACHE_KEY + tv.getKey(), JSON.toJSONString(root));
        return this;
    }

    /** The tree last built. */
    public TreeNode getRoot() {
        return root;
    }

    /** Clicks the focused node, so that what follows the tree follows it. */
    public void nodeClick() {
        treeView.treeNodeClick(focus.getParentid(), focus.getId());
    }

    /** Keeps the tree built into the control (by a plug-in) in the page cache. */
    public static void cacheNode(TreeView tv, TreeNode root) {
        tv.getView().getPageCache().put(CACHE_KEY + tv.getKey(), JSON.toJSONString(root));
    }

    /** The page cache key of the tree of the control. */
    public static String treeNodeCacheKey(TreeView tv) {
        return CACHE_KEY + tv.getKey();
    }

    /** The ids of the nodes below the node, at every depth, and the node's own when asked. */
    public static List<String> getAllChildNodeIds(TreeNode node, boolean withSelf) {
        List<String> ids = new ArrayList<>();
        if (node == null) {
            return ids;
        }
        if (withSelf) {
            ids.add(node.getId());
        }
        node.getChildren().forEach(child -> ids.addAll(getAllChildNodeIds(child, true)));
        return ids;
    }

    /** The nodes below the node, at every depth; none below no node. */
    public static List<TreeNode> getAllChildNodes(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        if (node != null) {
            node.getChildren().forEach(child -> {
                nodes.add(child);
                nodes.addAll(getAllChildNodes(child));
            });
        }
        return nodes;
    }

    /** The tree last built into the control, from the page cache. */
    public static TreeNode getRootWithCache(TreeView tv) {
        String json = tv.getView().getPageCache().get(CACHE_KEY + tv.getKey());
        return json == null ? null : JSON.parseObject(json, TreeNode.class);
    }
}
