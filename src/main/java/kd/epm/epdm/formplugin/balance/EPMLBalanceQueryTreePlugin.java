/*
 * Shows a tree of ledger models registered in epml_balance_query under the root node "10000", and
 * embeds the selected model's list page (form epml_balance_querylist) in the container
 * "flexpanelap_listpage". Adding a model opens the datamodel F7. The picker is filtered to data
 * tables that are not yet registered and not preset, with the balance table still allowed. The
 * choice returns through closedCallBack, is registered and logged, and then the tree is rebuilt
 * with focus on it. Deleting asks for confirmation first. Refresh, export, import and collection
 * are forwarded to the embedded list page, whose page id is cached under that form id.
 */
package kd.epm.epdm.formplugin.balance;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.balance.BalanceQueryHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelMetadataOp;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

public class EPMLBalanceQueryTreePlugin extends AbstractTreeBillPlugin implements BeforeF7SelectListener {

    protected static final String datamodel = "datamodel";
    protected static final String REFRESH = "refresh";

    private static final String BTN_EXPORT = "btn_export";
    /**
     * 导入按钮
     */
    private static final String BTN_IMPORT = "btn_import";
    /**
     * 采集按钮
     */
    private static final String BTN_COLLECTION = "btn_collection";

    /**
     * Key of the custom parameter that EPMLBalanceQueryListPlugin reads to find its data model.
     */
    public static final String param_dataModelId = "dataModelId";

    @Override
    public void initialize() {
        super.initialize();
        addBasedataListener(datamodel);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Selecting the root hides the list container; any other node opens its list, with the
        // node id used as the data model id.
        boolean isRoot = isRootCatalog();
        this.getView().setVisible(!isRoot, "flexpanelap_listpage");
        if (!isRoot) {
            this.openDataModelListPage(D.l(evt.getNodeId()));
        }
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        switch (itemKey) {
            case "catalog_add":
                ((BasedataEdit) this.getControl(datamodel)).click();
                break;
            case "catalog_delete":
                isDelete();
                // With no focused node this throws and asks the user to pick a model, so no
                // confirm is shown.
                Object nodeName = Optional.ofNullable(this.getTreeView().getTreeState().getFocusNode()).map(map -> map.get("text"))
                        .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择具体模型。",
                                "EPMLBalanceQueryTreePlugin_1", "epm-epml-formplugin")));
                // The callback id "catalog_delete_back" is matched in confirmCallBack, which
                // performs the delete.
                this.getView().showConfirm(String.format(ResManager.loadKDString("是否删除%1$s？",
                        "EPMLBalanceQueryTreePlugin_2", "epm-epml-formplugin"), nodeName), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("catalog_delete_back", this));
                break;
            case REFRESH:
            case BTN_EXPORT:
            case BTN_IMPORT:
            case EPMLBalanceQueryTreePlugin.BTN_COLLECTION:
                // These operations belong to the embedded list page rather than the tree, so they
                // are forwarded there.
                listViewOperate(itemKey);
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String f7key = evt.getProperty().getName();
        switch (f7key) {
            case datamodel:
                //过滤只能选数据表
                evt.getCustomQFilters().add(new QFilter(EpdmDatamodelEnum.type.s(), "in",
                        ResourceTypeEnum.DataTable.getNumber()));
                // Excludes models already registered, so the same model cannot be added twice.
                evt.getCustomQFilters().add(new QFilter(EpdmDatamodelEnum.id.s(), "not in",
                        BalanceQueryHelper.queryAllDatamodelIds()));
                //排除预置模型
                evt.getCustomQFilters().add(new QFilter(EpdmDatamodelEnum.id.s(), "not in",
                        Arrays.stream(DataModelPresetEnum.values())
                                // 余额表除外，仍可选择
                                .filter(e -> e != DataModelPresetEnum.T_EPM_BALANCE)
                                .map(e -> e.getId()).collect(Collectors.toList())));
                // The action id is the field key "datamodel", which closedCallBack matches to
                // register the selection.
                evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, f7key));
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes on the delete confirm removes anything; other callbacks are ignored here.
        if ("catalog_delete_back".equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            queryDatamodelDelete();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (datamodel.equals(actionId)) {
            // Runs for every close of the datamodel picker; queryDatamodelAdd ignores null or
            // empty return data.
            queryDatamodelAdd(returnData);
        }
    }

    @Override
    public void refresh(String focusNodeId) {
        TreeView tv = this.getTreeView();
        // A null argument keeps the node that currently has focus.
        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        DynamicTreeContext context = new DynamicTreeContext("epml_balance_query");
        // Every model row gets parent '10000', so all models hang directly under the root built
        // below.
        context.setSelectFields("datamodel_id as id,'10000' as parent, datamodel.name as name, datamodel.number as number");
        context.setOrderby("createtime");
        context.setFocusTreeId(focusNodeId);

        this.setTreeContext(context);
        SimpleDynamicTreeBuilder treeBuilder = this.getTreeBuilder(context);
        // The root id "10000" must match the parent value in the select fields, or the model nodes
        // would have no parent in the tree.
        treeBuilder.setRoot(new TreeNode("", "10000", ResManager.loadKDString("台账模型", "EPMLBalanceQueryTreePlugin_3", "epm-epml-formplugin")));
        treeBuilder.buildTree(tv);

        treeBuilder.nodeClick();
        // The resulting focus id is kept in the page cache under "FocusNodeId".
        this.getPageCache().put("FocusNodeId", tv.getTreeState().getFocusNodeId());
    }

    /**
     * 查询数据模型新增
     *
     * @param returnData ListSelectedRowCollection
     */
    protected void queryDatamodelAdd(Object returnData) {
        // Only the first selected row is used, even if several come back.
        if (null != returnData && CollectionUtils.isNotEmpty(((ListSelectedRowCollection) returnData))) {
            Long datamodelId = (Long)((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            // The table check runs before the model is registered.
            DataModelServiceHelper.get().checkTableExist(datamodelId);
            BalanceQueryHelper.addQueryDatamodel(datamodelId);
            writeLog(OperationTypeEnum.ADD, new MultiLangEnumBridge("台账模型“%s”，新增成功。",
                    "EPMLBalanceQueryTreePlugin_4", "epm-epml-formplugin",((ListSelectedRowCollection) returnData).get(0).getName()));
            // Rebuilds the tree with focus on the new model's id, for example 12345 becomes
            // "12345".
            this.refresh(D.s(datamodelId));
        }
    }

    /**
     * 查询数据模型删除
     */
    protected void queryDatamodelDelete() {
        Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
        // The focus node's "id" holds the model id, since the tree selects datamodel_id as id.
        BalanceQueryHelper.delQueryDatamodel(D.l(focusNode.get("id")));

        writeLog(OperationTypeEnum.DELETE, new MultiLangEnumBridge("台账模型“%s”，删除成功。",
                "EPMLBalanceQueryTreePlugin_5", "epm-epml-formplugin",focusNode.get("text")));
        // Passing null keeps the current focus id.
        this.refresh(null);
    }

    protected void openDataModelListPage(Long dataModelId) {
        if (IDUtils.isNotNull(dataModelId)) {
            String formId = "epml_balance_querylist";
            String entityId = BalanceQueryHelper.queryDatamodelEntityId(dataModelId);
            if (StringUtils.isNotEmpty(entityId)) {
                String pluginClass = null;
                // Balance models skip the metadata check and open without the extra list plugin;
                // other models are checked and get EPMLBalanceQueryListPlugin.
                if (!BalanceQueryHelper.isBalanceModel(dataModelId)) {
                    // 系统预置的表，不校验和更新
                    try {
                        new DataModelMetadataOp(dataModelId).checkUpdate();
                    } catch (Exception e) {
                        // On a failed check the error is shown, the container is hidden, and no
                        // list is opened.
                        this.getView().showErrorNotification(e.getMessage());
                        this.getView().setVisible(false, "flexpanelap_listpage");
                        return;
                    }
                    pluginClass = EPMLBalanceQueryListPlugin.class.getName();
                }
                // Any list page already open is closed first, so only one embedded list exists at
                // a time.
                InteractivePageUtil.closePage(this.getView(), formId);
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId(formId);
                showParameter.setBillFormId(entityId);
                // Caches the page id under the form id; listViewOperate reads it back to reach
                // this list.
                showParameter.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), showParameter.getFormId(), true));
                showParameter.getOpenStyle().setTargetKey("flexpanelap_listpage");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.setCaption(ResManager.loadKDString("过滤条件", "EPMLBalanceQueryTreePlugin_6", "epm-epml-formplugin"));
                if (StringUtils.isNotEmpty(pluginClass)) {
                    showParameter.addCustPlugin(pluginClass);
                }
                // Passes the model id that the list plugin's getDataModelId reads.
                showParameter.setCustomParam(param_dataModelId,dataModelId);
                this.getView().showForm(showParameter);
            }
        }
    }

    protected void listViewOperate(String itemKey) {
        if(!isRootCatalog()){
            // Takes the first page id cached for the list form; if none is cached, the operation
            // is silently dropped.
            Optional<String> pageId = InteractivePageUtil.getPageId(this.getPageCache(), "epml_balance_querylist").stream().findFirst();
            if(pageId.isPresent()){
                IFormView listView = this.getView().getView(pageId.get());
                listView.invokeOperation(itemKey);
                // Sends the list view's pending actions to the client so the forwarded operation
                // shows up.
                this.getView().sendFormAction(listView);
            }
        } else {
            // With the root selected there is no model list to operate on, so only a tip is shown.
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体模型后再操作。",
                    "EPMLBalanceQueryTreePlugin_7", "epm-epml-formplugin"));
        }

    }

}
