/*
 * Builds a tree from two queries: catalog rows of the base entity and bill rows linked to them.
 * Both queries add nodes to one map keyed by parent id, each node typed with its form id so the
 * two kinds can be told apart, and the map is then linked recursively into the tree.
 */
package kd.epm.epdm.formplugin.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epdm.formplugin.check.model.CheckAssignTreeListContext;

class CheckAssignTreeBuilder extends SimpleDynamicTreeBuilder<TreeListF7Context> {

    public CheckAssignTreeBuilder(CheckAssignTreeListContext cxt) {
        super(cxt);
    }

    private void queryData(String formId, String selectfieldls, QFilter[] qfs, String orderby, Map<String, List<TreeNode>> map){
        // try-with-resources closes the DataSet even if building a node throws.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData"+formId,formId,selectfieldls,qfs,orderby)){
            ds.iterator().forEachRemaining(row->{
                TreeNode treeNode = this.newTreeNode(row);
                treeNode.setType(formId);
                // Nodes are grouped under their parent id, keeping query order within each group.
                map.computeIfAbsent(treeNode.getParentid(),k->new ArrayList<>()).add(treeNode);
            });
        }
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        CheckAssignTreeListContext cxt = (CheckAssignTreeListContext)_cxt;
        // LinkedHashMap keeps insertion order: catalog parents first, then bill parents.
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        queryData(cxt.getBaseEntityId(),cxt.getSelectFields(),cxt.getCalcQFBuilder().toArray(),cxt.getOrderby(),map);
        // The bill's reference field to the base entity is aliased as parent, so bill rows hang
        // under catalog nodes; no order is given.
        queryData(cxt.getBillFormId(), "id,name,number," + CommonServiceHelper.getRefField(cxt.getBaseEntityId(), cxt.getBillFormId()) + " as parent", cxt.getTmplQFBuilder().toArray ( ), null, map);
        // Linking runs only after both queries have filled the map.
        TreeBuilderUtils.recursionTree(map,this);
        return map;
    }

}
