/*
 * Runs a data model list page with a catalog tree on its left. The tree holds catalog records
 * whose long number starts with the EPM root long number, and clicking a node refreshes the list,
 * which setFilter narrows to that catalog's subtree and five resource types. The new, edit and
 * delete buttons first pass beforeDoOperation, which can cancel them by catalog type, permission
 * or remaining models. afterDoOperation then opens the catalog form or a delete confirmation,
 * whose callbacks invalidate the data model cache and rebuild the tree. The focus node id in the
 * tree state is the shared state every step reads.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.enums.CatalogTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class DataModelFormPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, SearchEnterListener, LeftTreeSearch {

    /**
     * Key of the catalog tree control; every tree lookup and rebuild in this class goes through
     * it.
     */
    private static final String TREEVIEWAP = "treeviewap";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = getView().getControl(TREEVIEWAP);
        // Node clicks reach treeNodeClick below, which is what reloads the list for the newly
        // focused catalog.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button keys checked by beforeDoOperation and acted on by afterDoOperation.
        addClickListeners(new String[]{"btnnew","btnedit","btndel"});
        Search treeSearch = this.getView().getControl("searchap");
        // Pressing enter in the search box calls search, which searches the left tree.
        treeSearch.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Set before the superclass handler runs, so the parameter is already present during that
        // call.
        formShowParameter.setCustomParam("source","epm");
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "flex_group");
        // First build passes null, so the focus comes from the tree state; if there is none yet,
        // initTree clicks the root.
        initTree(null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Rebuilds the tree and re-selects a node: an explicit id wins, otherwise the tree's current
     * focus is kept; with no focus at all the root is clicked so the list still gets a catalog to
     * filter on.
     */
    private void initTree(String focusNodeId){
        TreeView tv = getView().getControl(TREEVIEWAP);
        focusNodeId = focusNodeId == null ? tv.getTreeState().getFocusNodeId() : focusNodeId;
        // Prefix match on long number keeps the root catalog and all of its descendants, and
        // nothing outside that branch.
        QFilter qFilter = new QFilter("long_number", "like",
                EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        // These fields become the node data that getNodeData later reads by key (type,
        // long_number, parent).
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        AbstractTreeBuilder treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        if(focusNodeId == null){
            //找一个root，模拟一个点击
            TreeNode root = treeBuilder.getRoot();
            // Going through tv.treeNodeClick fires the registered listener, so the list refreshes
            // exactly as for a user click.
            tv.treeNodeClick(root.getParentid(), root.getId());
        } else {
            //重新选中节点
            treeBuilder.nodeClick();
        }
    }

    /**
     * Returns null when the tree has no cached root or the id is not found in it, e.g. for a null
     * focus id.
     */
    protected TreeNode getTreeNode(String nodeId){
        TreeView tree = getView().getControl(TREEVIEWAP);
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        TreeNode treeNode = null;
        if (root != null) {
            treeNode = root.getTreeNode(nodeId);
        }
        return treeNode;
    }

    protected Map<String, Object> getNodeData(String nodeId){
        Map<String, Object> nodeData = null;
        TreeNode treeNode = getTreeNode(nodeId);
        if(treeNode != null){
            // The map carries the selected catalog fields; callers read type, long_number and
            // parent from it.
            nodeData = (Map<String, Object>) treeNode.getData();
        }
        return nodeData;
    }

    protected String getFocusNodeId(){
        TreeView tree = getView().getControl(TREEVIEWAP);
        return tree.getTreeState().getFocusNodeId();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only catalog maintenance buttons are guarded; checks run in order: catalog type, then
        // permission, then (for delete) remaining models.
        if (StringUtils.equalsAny(key,"btnnew","btnedit","btndel")) {

            String focusNodeId = getFocusNodeId();
            Map<String, Object> nodeData = getNodeData(focusNodeId);
            if(nodeData != null) {
                String type = (String) nodeData.get("type");
                String long_number = (String) nodeData.get("long_number");
                // New sub-catalogs are only allowed under a System-type catalog; otherwise the tip
                // names every catalog directly under the root number, joined with "、", as the
                // allowed parents.
                if ("btnnew".equals(key) && !type.equals(CatalogTypeEnum.System.name())) {

                    QFilter qFilter = new QFilter("parent.number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER);
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("iscx_catalog", "name", qFilter.toArray());
                    List<String> nameList = dynamicObjects.stream().map(o -> o.getString("name")).collect(Collectors.toList());
                    String nameStr = String.join("、", nameList);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("仅支持在%s模型集下新增子模型集，其余模型集不支持新增模型集。", "DataModelFormPlugin_1", "epm-epml-formplugin"), nameStr));

                    args.setCancel(true);
                } else if (StringUtils.equalsAny(key, "btnedit", "btndel") && !type.equals(CatalogTypeEnum.Module.name())) {
                    // For a non-Module catalog, delete is always cancelled, while edit is
                    // cancelled unless the service allows changing the preset catalog with this
                    // long number.
                    boolean cancel = "btndel".equals(key) || ("btnedit".equals(key) && !DataModelServiceHelper.get().isModifyCatalogPreset(long_number));
                    if (cancel) {
                        args.setCancel(true);
                        String operate = "btndel".equals(key) ? OperationTypeEnum.DELETE.getNameString() : ResManager.loadKDString("编辑", "DataModelFormPlugin_8", "epm-epml-formplugin");
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("不允许%s预置模型集。", "DataModelFormPlugin_2", "epm-epml-formplugin"), operate));
                    }
                }
            } else {
                // Without a focused node there is no catalog to act on, so the operation is
                // cancelled.
                args.setCancel(true);
            }
            // Permission checks run even when an earlier check already cancelled; throwing
            // KDBizException stops the operation and shows the message.
            String appPkId = AppUtils.getAppPkId(this.getView());
            if ("btnnew".equals(key)) {
                boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, "epdm_dm_catalog", "47156aff000000ac");
                if (!permission) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("无“模型集”的“新增”权限，请联系管理员。", "DataModelFormPlugin_3", "epm-epml-formplugin"));
                }
            } else if ("btndel".equals(key)) {
                boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, "epdm_dm_catalog", "4715e1f1000000ac");
                if (!permission) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("无“模型集”的“删除”权限，请联系管理员。", "DataModelFormPlugin_4", "epm-epml-formplugin"));
                }

                // A catalog still referenced by any data model record (epdm_dm.catalog equal to
                // its id) cannot be deleted.
                boolean exists = QueryServiceHelper.exists("epdm_dm", new QFilter[]{new QFilter("catalog", "=", IDUtils.toLong(focusNodeId))});
                if(exists){
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("模型集下存在数据数据模型，不能被删除。", "DataModelFormPlugin_5", "epm-epml-formplugin"));
                }

            }

        }
    }

    /**
     * Opens the catalog form for a new Module-type catalog under the focused node; the action id
     * addCatalog is what closedCallBack matches. Long.parseLong throws if the focus id is not
     * numeric.
     */
    protected void openNewCatalog(){

        String focusNodeId = getFocusNodeId();
        Map<String, Object> param = new HashMap<>(16);
        param.put("type", CatalogTypeEnum.Module.name());
        param.put("parent", Long.parseLong(focusNodeId));
        FormOpener.showForm(this, "epdm_dm_catalog","", param, "addCatalog");
    }

    protected void deleteCatalog(){
        String focusNodeId = getFocusNodeId();
        TreeNode nodeData = getTreeNode(focusNodeId);

        // The callback id must match the one tested in confirmCallBack; the focus node id rides
        // along as the custom value.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete_card", this);
        // Falls back to a blank name when the node is not in the cached tree.
        this.getView().showConfirm(String.format(ResManager.loadKDString("确认要删除“%s”吗？", "DataModelFormPlugin_6", "epm-epml-formplugin"), nodeData != null ? nodeData.getText() : " "), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Delete, confirmCallBacks, null, focusNodeId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("delete_card".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customVaule = evt.getCustomVaule();
            // Reloads the catalog by the id carried in the custom value; if it no longer exists
            // nothing is deleted or refreshed.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(customVaule, "iscx_catalog", "name");
            if (dynamicObject == null) {
                return;
            }

            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "iscx_catalog", new Object[] {evt.getCustomVaule() }, OperateOption.create());
            // The model cache is invalidated after the delete attempt whether or not it succeeded.
            EpdmDataModelCacheHelper.invalidateModelKeyById();
            if(operationResult.isSuccess()){
                writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getSucStatus());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataModelFormPlugin_7", "epm-epml-formplugin"));
                TreeView tree = getView().getControl(TREEVIEWAP);

                // The deleted node's parent becomes the new focus, so the rebuilt tree selects it
                // instead of a node that is gone.
                String parentid = (String)tree.getTreeState().getFocusNode().get("parentid");
                initTree(parentid);
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * Same form and action id as a new catalog, but catalogId tells the form which catalog to
     * edit; nothing opens when the focused node is not found.
     */
    protected void openEditCatalog(){
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);
        Map<String, Object> param = new HashMap<>(16);
        if(nodeData != null){
            param.put("type", nodeData.get("type"));
            param.put("parent", nodeData.get("parent"));
            param.put("catalogId", focusNodeId);
            FormOpener.showForm(this, "epdm_dm_catalog","", param, "addCatalog");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Rebuild only when the form returned data, i.e. something was saved.
        if("addCatalog".equals(evt.getActionId()) && evt.getReturnData() != null){
            EpdmDataModelCacheHelper.invalidateModelKeyById();
            initTree(null);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> nodeData = getNodeData(getFocusNodeId());
        e.getQFilters();

        if(nodeData != null){

            e.addCustomQFilter(new QFilter("catalog.long_number", "like", nodeData.get("long_number") + "%"));
        }
        else
            e.addCustomQFilter(new QFilter("catalog.long_number", "like",
                    EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
        e.addCustomQFilter(DataModelServiceHelper.get().getEPMFilter());

        QFilter filter = new  QFilter("type", "in", new String[]{
                ResourceTypeEnum.DataTable.getNumber(),
                ResourceTypeEnum.DataEntity.getNumber(),
                ResourceTypeEnum.DataView.getNumber(),
                ResourceTypeEnum.DataStruct.getNumber(),
                ResourceTypeEnum.DataComb.getNumber()
        });
        e.addCustomQFilter(filter);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        BillList billList = (BillList)this.getControl("billlistap");
        // Clearing first drops row selections from the previous catalog; refresh then reruns
        // setFilter with the new focus.
        billList.clearSelection();
        billList.refresh();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("refresh".equals(operateKey)) {
            initTree(null);
        } else if ("frommetadata".equals(operateKey) || "select_type".equals(operateKey) || "reverse".equals(operateKey)) {
            String focusNodeId = getFocusNodeId();
            Map<String, Object> nodeData = getNodeData(focusNodeId);

            if(nodeData != null && CatalogTypeEnum.Module.name().equals(nodeData.get("type")))
            {
                this.getView().getPageCache().put("catalogId",focusNodeId);
                this.getView().getFormShowParameter().setCustomParam("catalog", focusNodeId);
            } else {
                this.getView().getPageCache().remove("catalogId");
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.remove("catalog");

            }

        } else if ("btnnew".equals(operateKey)) {
            this.openNewCatalog();
        } else if ("btndel".equals(operateKey)) {
            this.deleteCatalog();
        } else if ("btnedit".equals(operateKey)) {
            this.openEditCatalog();
        }


    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText().trim();
        // Blank or whitespace-only input is ignored; otherwise the left tree is searched for the
        // text.
        if(kd.epm.epbs.common.util.StringUtils.isEmpty(text)){
            return;
        }
        TreeView tv = getView().getControl(TREEVIEWAP);
        this.leftSearch(tv, text);
    }
}
