// Stand-in for the base module's tree of a category entity (kd.epm.epbs): one node per row of the
// context's entity, made by newTreeNode, hung under its parent; a row whose parent is not in the tree
// hangs from the root node ("root", unless another root is set).
package kd.epm.epbs.common.tree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<T> {

    private TreeNode root;

    public SimpleDynamicTreeBuilder(T context) {
        super(context);
    }

    /** The root to hang the rows from instead of the node "root" named by the context. */
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    protected TreeNode buildRoot() {
        TreeNode root = this.root != null ? this.root : new TreeNode("", "root", _cxt.getRootName());
        root.setLongText(root.getText());
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject object : QueryServiceHelper.query(_cxt.getEntityName(), _cxt.getSelectFields(), null, _cxt.getOrderby())) {
            Row row = object::get;
            TreeNode node = newTreeNode(row);
            if (node.getLongText() == null) {
                node.setLongText(row.getString("number"));
            }
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null || parent == node) {
                parent = root;
                node.setParentid(root.getId());
            }
            parent.addChild(node);
        }
        return root;
    }

    protected TreeNode newTreeNode(Row row) {
        TreeNode node = new TreeNode(row.getString("parent"), row.getString("id"), TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
        node.setData(formatTreeNodeDataFieldValue(row));
        return node;
    }

    /** The row's values of the context's select fields. */
    protected Map<String, Object> formatTreeNodeDataFieldValue(Row row) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String field : _cxt.getSelectFields().split(",")) {
            data.put(field.trim(), row.get(field.trim()));
        }
        return data;
    }

    @Override
    protected String getFocusTreeId() {
        return _cxt.getFocusTreeId();
    }
}
