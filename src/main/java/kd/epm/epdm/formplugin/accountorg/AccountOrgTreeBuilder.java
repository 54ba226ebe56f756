/*
 * Builds account organization tree nodes from query rows. Each node links to its parent through
 * the parent column, and its text follows the context's show type. The formatted row is attached
 * as node data.
 */
package kd.epm.epdm.formplugin.accountorg;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;

public class AccountOrgTreeBuilder<T extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<DynamicTreeContext> {

    public AccountOrgTreeBuilder(T cxt){
        super(cxt);
    }

    /**
     * 初始化树节点
     */
    @Override
    protected TreeNode newTreeNode(Row row) {
        // The parent column gives the parent node id, which places each row under its parent in
        // the tree.
        TreeNode treeNode =  new TreeNode(row.getString("parent"),
                row.getString("id"),
                TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
        treeNode.setData(formatTreeNodeDataFieldValue(row));
        return treeNode;
    }

}
