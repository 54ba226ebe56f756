// Stand-in for the base module's tree of a category entity (kd.epm.epbs): one node per row of the
// context's entity (those passing its filters), made by newTreeNode, hung under its parent; a row whose
// parent is not in the tree hangs from the root node ("root", unless another root is set). A function may make
// the nodes in place of the rows.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<T> {

    private TreeNode root;

    private Function<T, Map<String, List<TreeNode>>> queryTreeNodeFunc;

    /** A builder of no tree, only to hang nodes under their parents (see TreeBuilderUtils). */
    public SimpleDynamicTreeBuilder() {
        super(null);
    }

    public SimpleDynamicTreeBuilder(T context) {
        super(context);
    }

    /** The nodes of the tree, by parent id, made by the function in place of the rows of the context's entity. */
    public void setQueryTreeNodeFunc(Function<T, Map<String, List<TreeNode>>> queryTreeNodeFunc) {
        this.queryTreeNodeFunc = queryTreeNodeFunc;
    }

    /** The root to hang the rows from instead of the node "root" named by the context. */
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public TreeNode getRoot() {
        return root;
    }

    @Override
    protected TreeNode buildRoot() {
        if (root == null) {
            root = new TreeNode("", "root", _cxt.getRootName());
        }
        root.setLongText(root.getText());
        if (queryTreeNodeFunc == null) {
            queryTreeNode();
        } else {
            TreeBuilderUtils.recursionTree(queryTreeNodeFunc.apply(_cxt), this);
        }
        return root;
    }

    /** The nodes of the rows by parent id, hung under the root. */
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject object : QueryServiceHelper.query(_cxt.getEntityName(), _cxt.getSelectFields(), _cxt.getqFilters(), _cxt.getOrderby())) {
            Row row = object::get;
            TreeNode node = newTreeNode(row);
            if (node.getLongText() == null) {
                node.setLongText(row.getString("number"));
            }
            nodes.add(node);
            map.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
        }
        TreeBuilderUtils.hang(nodes, root);
        return map;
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

    @Override
    protected boolean isClickFirstChild() {
        return _cxt.isClickFirstChild();
    }
}
