/*
 * Serves as an F7 picker that shows a catalog tree beside a list of data models.
 * getDynamicTreeContext sets up the tree query over "iscx_catalog" rows below the EPM root
 * catalog, ordered by priority. getTreeBuilder has each tree query build its nodes through the
 * permission helper with read-write rights. setFilter narrows the list to models under the focused
 * catalog, to EPM data, and to models the user may see in that catalog and all catalogs beneath
 * it.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * 模型数据表F7
 */
public class DataModelF7TreeListF7Plugin extends AbstractTreeListF7Plugin {

    /**
     * 创建数据
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only delegates to the base class; no defaults are set here.
        super.afterCreateNewData(e);
    }


    protected DynamicTreeContext getDynamicTreeContext(){

        // A "like" match on the root long number plus "%" keeps the root catalog and every catalog
        // below it.
        QFilter qFilters = new QFilter("long_number","like",EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER +"%");
        final DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilters.toArray());
        return context;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //1.按目录过滤
        QFilter orgNumberFilter;
        Map<String, Object> nodeData = getNodeData(getFocusNodeId());
        // With no data for the focused node, the list falls back to every model under the EPM
        // root.
        if (nodeData != null) {
            Object longNumber = nodeData.get("long_number");
            // A node whose long_number is X matches models whose catalog long number starts with
            // X, so models in sub-catalogs are listed as well.
            orgNumberFilter = new QFilter("catalog.long_number","like",longNumber+"%");
        } else {
            orgNumberFilter = new QFilter("catalog.long_number","like",EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER+"%");
        }
        orgNumberFilter.and(DataModelServiceHelper.get().getEPMFilter());  //仅支持EPM的数据

        TreeView treeView = (TreeView) getView().getControl("treeviewap");
        TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView); //取焦点节点及其下所有子目录
        // Walks the cached tree from the focused node to collect every descendant catalog.
        List<TreeNode> allChildNodes = AbstractTreeBuilder.getAllChildNodes(rootWithCache.getTreeNode(getFocusNodeId()));
        Collection<Long> catalogIds = allChildNodes.stream().map(s -> IDUtils.toLong(s.getId())).collect(Collectors.toSet());
        // The ids go into a set, so duplicates collapse; the focused node's own id is added so the
        // permission check covers the whole subtree.
        catalogIds.add(IDUtils.toLong(getFocusNodeId()));
        QFilter dataModelListPermQFilter = DataModelPermHelper.getDataModelListPermQFilter(catalogIds);  //获取有权限的模型
        // A null permission filter adds no restriction, and the list is then limited only by
        // catalog and the EPM filter.
        if (dataModelListPermQFilter!=null) {
            orgNumberFilter.and(dataModelListPermQFilter);
        }
        e.addCustomQFilter(orgNumberFilter);
    }


    @Override
    protected SimpleDynamicTreeBuilder getTreeBuilder(DynamicTreeContext context){

        SimpleDynamicTreeBuilder builder = new SimpleDynamicTreeBuilder(context);
        // The node-query function ignores its argument and builds nodes from a read-write
        // permission context made from the same tree context.
        builder.setQueryTreeNodeFunc(e -> BizDataPermHelper.createTreeNode(DataModelPermHelper.getDataModelTreePermContext(DataPermTypeEnum.READ_WRITE,context)));
        return builder;
    }




}
