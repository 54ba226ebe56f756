package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/** Trees of data model catalogs: a node per row of the context's entity, under its parent. */
public class DataModelTreeBuilderHelper {

    /** Builds the tree of the context into the control; the builder, with its root. */
    public static AbstractTreeBuilder<DynamicTreeContext> buildTree(DynamicTreeContext context, TreeView treeView) {
        return new SimpleDynamicTreeBuilder<>(context).buildTree(treeView);
    }

    /** Keeps the tree in the page cache, where AbstractTreeBuilder.getRootWithCache reads it. */
    public static void cacheNode(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(AbstractTreeBuilder.treeNodeCacheKey(treeView), JSON.toJSONString(root));
    }
}
