/*
 * Drives a two-tab list page in which a tree of data models and a tree of web APIs each filter the
 * bound bill list by their focused node. Both trees get this plugin as click listener in
 * initialize and a search box in registerListener, and are filled once new data is created. A
 * click on either tree expands a parent node and refreshes the list, which makes the platform call
 * setFilter. setFilter reads the focus node of the tree on the active tab, collects it with all
 * its descendants, and keeps only list rows that reference one of those ids. The active tab
 * therefore picks both the tree that is read and the shape of the filter.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EtlWebApiHelper;
import kd.epm.epdm.formplugin.EpdmAbstractBaseListPlugin;

/**
 * 基础树展示，绑定billList
 */
public class EtlTreeBillPlugin extends EpdmAbstractBaseListPlugin implements TreeNodeClickListener{

    /**
     * Control keys for the trees and their tabs; the tab keys are compared with the current tab of
     * the "tabap" control to choose the tree and the filter.
     */
    protected static final String TREEVIEWAP_DATAMODEL = "treeviewap_datamodel";
    protected static final String TREEVIEWAP_WEBAPI = "treeviewap_webapi";
    protected static final String TAB_DATAMODEL = "tab_datamodel";
    protected static final String TAB_WEBAPI = "tab_webapi";

    /**
     * Each search box is tied to its own tree in registerListener, so a search runs only within
     * that tree.
     */
    protected static final String SEARCH_DATAMODEL = "searchap_datamodel";
    protected static final String SEARCH_WEBAPI = "searchap_webapi";

    @Override
    public void initialize() {
        super.initialize();
        // Both trees share one listener, so treeNodeClick tells them apart by control key.
        this.getDataModelTreeView().addTreeNodeClickListener(this);
        this.getWebApiTreeView().addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EpbsControlUtils.addTreeSearchListener(getView(), TREEVIEWAP_DATAMODEL, SEARCH_DATAMODEL);
        EpbsControlUtils.addTreeSearchListener(getView(), TREEVIEWAP_WEBAPI, SEARCH_WEBAPI);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The web API tree is given a localized label while the data-model tree gets null.
        DataModelServiceHelper.get().initDataModelTree(this.getDataModelTreeView(), null);
        EtlWebApiHelper.initWebApiTree(this.getWebApiTreeView(), ResManager.loadKDString("全部", "EtlTreeBillPlugin_1", "epm-epml-formplugin", new Object[0]));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView treeView = (TreeView)evt.getSource();
        // Only clicks from the two known trees lead to expansion and refresh.
        if(TREEVIEWAP_DATAMODEL.equals(treeView.getKey()) || TREEVIEWAP_WEBAPI.equals(treeView.getKey())) {
            Map<String, Object> map = treeView.getTreeState().getFocusNode();
            boolean isParent = D.x(map.get("isParent"));
            // Parents are expanded on click to show their children, but the list is refreshed for
            // parent and leaf clicks alike.
            if (isParent) {
                treeView.expand(D.s(map.get("id")));
            }
            // The refresh runs setFilter again with the new focus node, and the selection is then
            // cleared so rows picked under the old filter do not stay selected.
            this.refreshBillList();
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // 当前视图过滤条件
        List<QFilter> qFilters = event.getQFilters();
        Map<String, Object> focusNodeMap = this.getCurrentTreeView().getTreeState().getFocusNode();

        // When no node has focus, no filter is added and the list shows every row the other
        // filters allow.
        if (focusNodeMap != null && !focusNodeMap.isEmpty()) {
            String focusNodeId = D.s(focusNodeMap.get("id"));
            // 根节点不过滤
            if ("2002574111513845493".equals(focusNodeId)) {
                return;
            }
            // The focus id from the tree state is looked up in the cached tree so its descendants
            // can be walked.
            TreeNode root = AbstractTreeBuilder.getRootWithCache(this.getCurrentTreeView());
            TreeNode focusNode = root.getTreeNode(focusNodeId);

            // 获取当前树节点下的所有子节点，包括子节点的所有子节点
            List<String> nodeIdsString = AbstractTreeBuilder.getAllChildNodeIds(focusNode, true);
            // Tree ids are strings, but the in-filters compare numeric ids, so each id goes
            // through Long.valueOf; an id that is not numeric throws NumberFormatException.
            List<Long> nodeIds = nodeIdsString.stream().map(Long::valueOf).collect(Collectors.toList());

            if (TAB_DATAMODEL.equals(this.currentTab())) {
                // datamodesrc or datamodetar in nodeIds
                QFilter idFilter = new QFilter("datamodesrc.id", "in", nodeIds).or("datamodetar.id", "in", nodeIds);
                qFilters.add(idFilter);
            } else if (TAB_WEBAPI.equals(this.currentTab())) {
                // webapi in nodeIds and sourcetype = webapi
                QFilter idFilter = new QFilter("webapi.id", "in", nodeIds).and("sourcetype", "=", "webapi");
                qFilters.add(idFilter);
            }
        }
    }

    protected TreeView getDataModelTreeView() {
        return (TreeView)this.getView().getControl(TREEVIEWAP_DATAMODEL);
    }

    protected TreeView getWebApiTreeView() {
        return (TreeView)this.getView().getControl(TREEVIEWAP_WEBAPI);
    }

    protected void refreshBillList() {
        BillList billList = this.getBillList();
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Any tab other than the data-model tab falls back to the web API tree.
     */
    protected TreeView getCurrentTreeView() {
        if (TAB_DATAMODEL.equals(this.currentTab())) {
            return this.getDataModelTreeView();
        }
        return this.getWebApiTreeView();
    }

    private String currentTab() {
        Tab tab = (Tab)this.getView().getControl("tabap");
        return tab.getCurrentTab();
    }
}
