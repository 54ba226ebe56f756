/*
 * Lets a page host a multi-select assign tree. The implementing page supplies the page cache, the
 * catalog and template entity ids and the tree view; the default methods build the context and
 * builder, render the tree, check preselected nodes and read back the checked ids. initAssignTree
 * must build the tree before selecting nodes, because selection reads the cached root.
 */
package kd.epm.epdm.formplugin.check;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.formplugin.check.model.CheckAssignTreeListContext;

public interface IAssignTreePage {
    String ID = "id";
    String NUMBER = "number";
    String NAME = "name";
    String PARENT = "parent";
    IPageCache getPageCache();

    String getTreeBaseCatalogEntityId();
    String getTreeBaseTmplEntityId();

    TreeView getAssignTreeView();

    default String getDefRootName(){
        return ResManager.loadKDString("全部", "IAssignTreePage_1","epm-epml-formplugin", new Object[0]);
    }

    default void initAssignTree(){
        CheckAssignTreeListContext ctx = buildAssignTreeContext();
        final AbstractTreeBuilder<?> treeBuilder = getAssignTreeBuilder(ctx);
        // Building comes first; selectTreeNode reads the root from the cache via getRootWithCache.
        treeBuilder.buildTree(getAssignTreeView());
        treeBuilder.nodeClick();

        selectTreeNode(ctx.getSelectRecords());
    }

    default TreeNode getAssignTreeNode() {
        return AbstractTreeBuilder.getRootWithCache(getAssignTreeView());
    }

    default void selectTreeNode(Collection<Object> selectRecords) {
        final TreeNode treeNode = getAssignTreeNode();
        // Without a root nothing is checked.
        if (treeNode == null) {
            return;
        }

        if (CollectionUtils.isNotEmpty(selectRecords)) {
            // Ids are turned into strings with nodeId + "", e.g. 1001L becomes "1001", to match
            // tree node ids.
            getAssignTreeView().checkNodes(selectRecords.stream()
                    .map(nodeId -> treeNode.getTreeNode(nodeId + ""))
                    .collect(Collectors.toList()));
        }
    }

    default CheckAssignTreeListContext buildAssignTreeContext(){
        final CheckAssignTreeListContext context = new CheckAssignTreeListContext(getTreeBaseCatalogEntityId(),getTreeBaseTmplEntityId());
        // Produces "id,number,name,parent".
        context.setSelectFields(String.join(",", ID, NUMBER, NAME, PARENT));
        context.setRootName(getDefRootName());
        // Multi-select lets checkNodes mark several nodes at once.
        context.setMultiSelect(true);
        return context;
    }

    /**
     * Pages may override this to supply another builder for the same context.
     */
    default CheckAssignTreeBuilder getAssignTreeBuilder(CheckAssignTreeListContext context){
        return new CheckAssignTreeBuilder(context);
    }

    default  List<String> getAssignSelectIds(){
        // Reads the checked ids from the tree's current state, not from the context's select
        // records.
        return getAssignTreeView().getTreeState().getCheckedNodeIds();
    }
}
