/*
 * Provides the tree and list for a catalog F7. The tree loads iscx_catalog nodes that are the EPM
 * root catalog or its direct children, ordered by priority. The list shows Module-type catalogs
 * under the focused node's long_number, or under the root long number when no node is focused.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

public class DataModelCatalogTreeListF7Plugin extends AbstractTreeListF7Plugin {

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {

        // Only the root and the catalogs whose parent is the root are loaded into the tree.
        QFilter qFilter = new QFilter("number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER)
                .or(new QFilter("parent.number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER));

        DynamicTreeContext treeContext = new DynamicTreeContext("iscx_catalog");
        treeContext.setSelectFields("id,number,name,parent,type,long_number");
        treeContext.setOrderby("priority");
        treeContext.setqFilters(qFilter.toArray());
        return treeContext;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.addCustomQFilter(new QFilter("type", "=", "Module"));//只显示模块类型
        Map<String, Object> nodeData = getNodeData(getFocusNodeId());
        if (nodeData != null) {
            // For a focused node with long_number L the pattern is L%, which matches the node
            // itself and every catalog whose long number begins with L.
            e.addCustomQFilter(new QFilter("long_number", "like", nodeData.get("long_number") + "%"));
        } else {
            e.addCustomQFilter(new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
        }
    }
}
