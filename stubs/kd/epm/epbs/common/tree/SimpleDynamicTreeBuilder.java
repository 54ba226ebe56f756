// Stand-in for the base module's tree of a category entity (kd.epm.epbs): rows {id, number, name,
// parent} under a root node "root"; a row whose parent is not in the tree hangs from the root.
package kd.epm.epbs.common.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimpleDynamicTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    public SimpleDynamicTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode buildRoot() {
        TreeNode root = new TreeNode("", "root", context.getRootName());
        root.setLongText(context.getRootName());
        DynamicObjectCollection rows = QueryServiceHelper.query(context.getEntityName(), context.getSelectFields(), null, context.getOrderby());
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            TreeNode node = new TreeNode(null, String.valueOf(row.getLong("id")), row.getString("name"));
            node.setLongText(row.getString("number"));
            nodes.put(row.getLong("id"), node);
        }
        for (DynamicObject row : rows) {
            TreeNode parent = nodes.getOrDefault(row.getLong("parent"), root);
            TreeNode node = nodes.get(row.getLong("id"));
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        return root;
    }

    @Override
    protected String getFocusTreeId() {
        return context.getFocusTreeId();
    }
}
