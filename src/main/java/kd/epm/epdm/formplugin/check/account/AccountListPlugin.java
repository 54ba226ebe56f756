/*
 * Drives a list of accounts grouped under a catalog tree: the left tree picks a catalog, and
 * toolbar and button clicks add, edit, delete, import, export, copy-check or reorder records of
 * the "epml_account" entity. When the form is opened with an "isF7Open" custom parameter it works
 * as a picker: the tree is narrowed to the catalog passed in "catalog", the left panel is hidden,
 * and "btn_ok" hands the selected rows back to the parent. Most handlers read the focused tree
 * node's item2 as the current catalog id. Modal child forms all close with the "refresh_back"
 * callback. Deletion takes two steps: doDeleteAccount checks references and asks for confirmation,
 * and confirmCallBack deletes only after a Yes.
 */
package kd.epm.epdm.formplugin.check.account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.Copy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

/**
 * 会计科目列表界面插件
 */
public class AccountListPlugin extends AbstractTreeBillPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items are routed to itemClick, while the up, down and OK buttons are routed to
        // click.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_up", "btn_down", "btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs before the parent's setup, so whatever it prepares is in place when
        // super.afterCreateNewData builds the form.
        AccountServiceHelper.initRootNode();
        super.afterCreateNewData(e);
        // Picker mode shows flexpanelap7 and hides flexpanelap5, and normal mode does the reverse;
        // the left split panel is hidden only in picker mode.
        getView().setVisible(isF7Open(),
                "flexpanelap7");
        getView().setVisible(!isF7Open(),
                "flexpanelap5");
        SplitContainer splitContainer2 = this.getControl("splitcontainerap");
        splitContainer2.hidePanel(SplitDirection.left, isF7Open());
    }

    private boolean isF7Open() {
        // Only the presence of the parameter counts, so any non-null value, even false, switches
        // on picker mode.
        return getFormCustomParam("isF7Open") !=null;
    }


    @Override
    public void setBillListOrderBy() {
        this.getBillList().setOrderBy("sequence");
    }

    @Override
    protected String getTreeBaseEntityId() {
        return "epml_account_catalog";
    }

    @Override
    protected void openCatalogPage(OperationStatus status) {
        // Only the EDIT status passes true as the second argument; ADDNEW and every other status
        // pass false.
        openCatalogPage(status, OperationStatus.EDIT == status);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "btn_add":
                openAccountEditForm(null);
                break;
            case "btn_delete": // 删除科目信息
                doDeleteAccount();
                break;
            case "btn_refresh":
                refresh(null);
                break;
            case "btn_export":
                doExportAccount();
                break;
            case "btn_import":
                doImportAccount();
                break;
            // btn_importsys and unknown keys get no handling beyond what super.itemClick already
            // did.
            case "btn_importsys":
                break;
            default:
                break;
        }
    }

    /**
     *  导入科目
     */
    private void doImportAccount() {

        // Import needs a concrete catalog, because the focused node's item2 is passed as the
        // "catalog" parameter and the root is not one.
        if(isRootCatalog()){
            throw new KDBizException(ResManager.loadKDString("请先选择左树科目分类。", "AccountListPlugin_13", "epm-epml-formplugin", new Object[0]));
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epml_account_import");
        showParameter.setCustomParam("catalog", this.getFocusNode().item2);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        getView().showForm(showParameter);
    }

    private void doExportAccount() {
        List<Long> selectedIds = getSelectedIds();
        if(selectedIds.isEmpty()){
            // 如果没选择任何列表数据，默认导出左边树形选中节点
            Set<Long> ids = this.queryAllSonOfFocusNode((String)getTreeBaseEntityId(),(String)this.getFocusNode().item2);
            if(!ids.isEmpty()){
                List<Object> acctIds = QueryServiceHelper.queryPrimaryKeys("epml_account", new QFBuilder(getCategoryFieldKey(), "in", ids).toArray(), "id", -1);
                for(Object id : acctIds){
                    selectedIds.add(IDUtils.toLong2(id));
                }
            }
        } else{
            // 验证所选择的数据是否还存在
            List<Object> acctIds = QueryServiceHelper.queryPrimaryKeys("epml_account", new QFBuilder("id", "in", selectedIds).toArray(), "id", -1);
            // Counts are compared to detect rows deleted by others, for example 3 selected ids but
            // only 2 found stops the export with a tip.
            if(acctIds.size() != selectedIds.size()){
                getView().showTipNotification(ResManager.loadKDString("所选数据已被删除，请刷新后再操作。", "AccountListPlugin_3", "epm-epml-formplugin", new Object[0]));
                return;
            }
        }
        // The list can still be empty here when the focused catalog holds no accounts.
        if (selectedIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的科目数据。", "AccountListPlugin_4", "epm-epml-formplugin", new Object[0]));
            return;
        }

        // Only the loaded objects are kept; the id keys of the returned map are dropped.
        Collection<DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("epml_account", new QFilter("id", "in", selectedIds).toArray()).values();
        try {
            String fileName=ResManager.loadKDString("会计科目", "AccountListPlugin_5", "epm-epml-formplugin", new Object[0]);
            // An empty URL means nothing is offered for download and nothing is logged; an
            // IOException is rethrown as an unchecked exception.
            String url = AccountExportHelper.export(accounts, fileName, false);
            if(StringUtils.isNotEmpty(url)) {
                ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.EXPORT, new MultiLangEnumBridge("导出科目成功。", "AccountListPlugin_18", "epm-epml-formplugin"), "");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void doDeleteAccount() {
        // Deleting requires at least one selected row before any database work is done.
        if(getSelectedIds().isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择一条科目数据进行删除。", "AccountListPlugin_6", "epm-epml-formplugin", new Object[0]));
            return;
        }
        // 验证科目是否被方案引用
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".doDeleteAccount", AppDBRouteEnum.EPM.getDbRoute(), "select count(1) count from t_epml_checktpdetailsub where faccountid in ("+
                String.join(",", getSelectedIds().stream().distinct().map(Object::toString).collect(Collectors.toSet()))+")")) {
            // The query counts rows in t_epml_checktpdetailsub that point at any selected id. The
            // ids are deduplicated and joined, so [5, 7, 5] becomes "5,7" in set order, and any
            // count above zero blocks deletion before the confirmation is shown.
            if (dataSet.hasNext()) {
                Long count = dataSet.next().getLong("count");
                if (count > 0) {
                    getView().showTipNotification(ResManager.loadKDString("所选科目已被对账方案引用，不能删除。", "AccountListPlugin_7", "epm-epml-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // The message shows the raw selection size. The "DELETE_ACCOUNT_BACK" id is how
        // confirmCallBack recognizes this dialog's answer.
        getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "AccountListPlugin_8", "epm-epml-formplugin", new Object[0]),getSelectedIds().size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETE_ACCOUNT_BACK", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only this form's own delete dialog is handled, and only a Yes answer deletes.
        if ("DELETE_ACCOUNT_BACK".equals(event.getCallBackId())) {
            if ( MessageBoxResult.Yes == event.getResult() ) {
                // Numbers are read before the delete because the rows cannot be queried
                // afterwards, and they are needed for the log entry. The selection is read again
                // at confirm time.
                Set<String> numbers = QueryServiceHelper.query("epml_account", "number", new QFilter("id", "in", getSelectedIds()).toArray())
                        .stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                DeleteServiceHelper.delete("epml_account", new QFilter[]{new QFilter("id", "in", getSelectedIds())});
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AccountListPlugin_9", "epm-epml-formplugin", new Object[0]));
                // No log entry is written when none of the selected ids still matched a record.
                if(!numbers.isEmpty()){
                    OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(String.join(",", numbers)), "");
                }
                // Reloads the list so the deleted rows disappear.
                refresh(null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Copying needs exactly one selected row, otherwise an exception is raised. If that row
        // was deleted meanwhile, the user gets a tip and the operation is cancelled instead of
        // thrown.
        if ( source instanceof Copy ) {
            // 复制操作验证选中数据是否仍然存在
            if(getSelectedIds().size() != 1){
                throw new KDBizException(ResManager.loadKDString("请选择一条科目数据进行复制。", "AccountListPlugin_10", "epm-epml-formplugin", new Object[0]));
            }
            else if(!QueryServiceHelper.exists("epml_account", args.getListSelectedData().get(0).getPrimaryKeyValue())){
                getView().showTipNotification(ResManager.loadKDString("科目已被删除，请先刷新数据后再操作。", "AccountListPlugin_11", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    private void openAccountEditForm(Long accountId) {
        // The catalog comes from the focused tree node even when editing, but it is only checked
        // and passed on for a new account.
        Long catalogId = IDUtils.toLong2(this.getFocusNode().item2);
        // A new account needs a real catalog: a zero id or the root node is rejected. Editing an
        // existing id skips this check.
        if (accountId == null && (catalogId == 0 || isRootCatalog())) {
            throw new KDBizException(ResManager.loadKDString("请先选择左树科目分类。", "AccountListPlugin_13", "epm-epml-formplugin", new Object[0]));
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epml_account");
        // A null id opens an ADDNEW form that carries catalogId. Otherwise an EDIT form opens on
        // the primary key, after checking that the record still exists.
        showParameter.setStatus(accountId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        if (accountId == null) {
            showParameter.setCustomParam("catalogId", catalogId);
        }
        else{
            if(!QueryServiceHelper.exists("epml_account",  accountId)){
                throw new KDBizException(ResManager.loadKDString("科目已被删除，请先刷新数据后再操作。", "AccountListPlugin_11", "epm-epml-formplugin", new Object[0]));
            }
            showParameter.setPkId(accountId);
        }
        getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        // The app id and the bill entity are needed below for the permission check and its
        // message.
        String appPkId = AppUtils.getAppPkId(this.getView());

        EntityType entityType = getBillEntityType();
        String entityNum = entityType.getName();
        LocaleString displayName = entityType.getDisplayName();

        switch (key) {
            case "btn_up":
            case "btn_down":
                // 检查当前是否具有对应权限 修改
                String updateAction = "4=9VIG7M4KC1";
                // Moving a catalog is checked against the current user's rights on the bill
                // entity, and the refusal message names the entity's localized display name.
                boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, updateAction);
                if ( !permission ) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“修改”权限，请联系管理员。", "AbstractTreeBillPlugin_2", "epm-epml-formplugin", new Object[0]),displayName.getLocaleValue()));
                }
                // The root node has no siblings to swap with, so it cannot be moved.
                if ( isRootCatalog() ) {
                    throw new KDBizException(ResManager.loadKDString("请先选择左树科目分类。","AccountListPlugin_13","epm-epml-formplugin", new Object[0]) );
                }
                // Passes true for up and false for down.
                upAndDownCatalog(Objects.equals(key, "btn_up"));
                break;
            case "btn_ok":
                // OK in picker mode builds one map per selected row with id, number and name, and
                // returns the list to the calling form.
                if(this.getSelectedIds().isEmpty()){
                    getView().showTipNotification(ResManager.loadKDString("请先选择科目数据。", "AccountListPlugin_15", "epm-epml-formplugin", new Object[0]));
                    return;
                }
                List<Map<String, Object>> result = new ArrayList<>(16);
                this.getSelectedRows().forEach(row->{
                    Map<String, Object> r = new HashMap<>(16);
                    r.put("id",  row.getPrimaryKeyValue());
                    r.put("number",  row.getNumber());
                    r.put("name",  row.getName());
                    result.add(r);
                });
                // The data is returned first and the form closed after; execution then still
                // reaches super.click.
                this.getView().returnDataToParent(result);
                this.getView().close();
                break;
            case "catalog_modify":
            case "catalog_delete":
                // Modify and delete on the root throw here; otherwise control falls through the
                // empty default and every key reaches super.click unless an exception or the early
                // return stops it.
                if ( isRootCatalog() ) {
                    throw new KDBizException(ResManager.loadKDString("请先选择左树科目分类。","AccountListPlugin_13","epm-epml-formplugin", new Object[0]) );
                }
            default:
        }
        super.click(evt);
    }

    @Override
    protected void setTreeContext(DynamicTreeContext context) {
        super.setTreeContext(context);
        // The root is hidden and can be neither selected nor selected by default, so the first
        // child is clicked automatically; nodes are ordered by sequence.
        context.setClickFirstChild(true);
        context.addTreeBooleanProp(false,TreePropEnum.TREEVIEW_RootVisible);
        context.addTreeBooleanProp(false,TreePropEnum.DEFAULT_SELECT_ROOT);
        context.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        context.setOrderby("sequence");
        if(isF7Open()){
            // Picker mode limits the tree to the single catalog id passed by the calling form.
            context.setqFilters(new QFilter[]{new QFilter("id", "=", IDUtils.toLong2(getFormCustomParam("catalog")))});
        }
        // The hidden root still gets the localized name "All".
        context.setRootName(ResManager.loadKDString("全部", "AccountListPlugin_1", "epm-epml-formplugin", new Object[0]));
    }

    @Override
    protected String getCategoryFieldKey() {
        // The list filters accounts by this field for the selected tree node, and export uses it
        // as well.
        return "catalog";
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Clicking an account number cancels the default link and opens the edit form instead,
        // after the update-permission check. Rows with id 0 are ignored.
        if ("number".equals(args.getFieldName())) {
            // 阻止默认的超链接行为
            args.setCancel(true);
            // 检查是否有操作权限
            checkOperationPerm("btn_update");
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            Long id = IDUtils.toLong2(currentRow.getPrimaryKeyValue());
            if ( id != 0L ) {
                openAccountEditForm(IDUtils.toLong2(((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue()));
            }
        }
    }

    @Override
    protected boolean isDelete(){
        // A catalog can be deleted only when no account is filed under it and no record in
        // epml_checkscenario refers to it through accountobject; only then is the parent's check
        // consulted.
        if (QueryServiceHelper.exists("epml_account", new QFilter("catalog", "=", IDUtils.toLong2(this.getFocusNode().item2)).toArray())) {
            throw new KDBizException(ResManager.loadKDString("当前分类下存在科目数据时，不允许删除", "AccountListPlugin_17", "epm-epml-formplugin", new Object[0]));
        }
        // 验证选中的分类是否被情景使用
        else if (QueryServiceHelper.exists("epml_checkscenario", new QFilter("accountobject", "=", IDUtils.toLong2(this.getFocusNode().item2)).toArray())) {
            throw new KDBizException(ResManager.loadKDString("所选架构方案已被情景使用，不能删除。", "OrgStructListPlugin_2", "epm-epml-formplugin", new Object[0]));
        }
        return super.isDelete();
    }

    @Override
    public void doUpAndDownCatalog(String selectNodeId, String swapNodeId, List<TreeNode> brothers, TreeNode parentNode) {
        // 分类上下移动
        AccountOrgHelper.get().swapSeq(getTreeBaseEntityId(), IDUtils.toLong(selectNodeId), IDUtils.toLong(swapNodeId), brothers);
    }
}
