/*
 * Runs a list page of check-template records, scoped by the scenario picked in the "checkscenario"
 * field, with a catalog tree from "epml_checktmplcatalog" on the left. getScenario feeds every
 * step: when it returns null, the list filter and the tree filter both get a "1 = 2" condition
 * that never matches, so both come up empty. Toolbar items go through itemClick to add, delete,
 * refresh and enable or disable, and the number hyperlink opens an existing record for editing.
 * Deletion takes two steps: doDeleteCheckTmpl checks the selection and asks the user, and
 * confirmCallBack deletes only on a Yes.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Copy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

/**
 * 模板方案列表
 **/
public class CheckTmplListPlugin extends AbstractTreeBillPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items reach itemClick, while the up and down buttons are plain controls and
        // reach click.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_up", "btn_down");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // On a scenario change the root catalog node for the new scenario is set up before the
        // refresh, so the rebuilt tree has a root; a cleared scenario still refreshes, which
        // empties both the tree and the list.
        if ("checkscenario".equals(key)) {
            if (getScenario() != null) {
                CheckTmplHelper.initRootNode((Long) getScenario().p1);
            }
            rerfresh();
        }
    }

    private void rerfresh() {
        // The base-class refresh rebuilds the catalog tree, and the list reload runs setFilter
        // again with the current scenario.
        this.refresh(null);
        this.getBillList().refresh();
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        // The remembered selection is keyed by getModelSign, and the F7 parameters are passed as a
        // supplier, so a SceneF7ParamContext is only built if the helper calls it.
        return UserQuerySelectHelper.get(getView(), this.getModelSign(),  () -> this.getModelF7Param());
    }

    public String getModelSign() {
        return "checkscenario";
    }

    /**
     * 模型维度数据 f7  附加 参数
     */
    protected F7ParamContext getModelF7Param() {
        return new SceneF7ParamContext();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new page that already has a scenario gets its root catalog node, just as a scenario
        // change does in propertyChanged.
        if (getScenario() != null) {
            CheckTmplHelper.initRootNode((Long) getScenario().p1);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (getScenario() == null) {
            e.addCustomQFilter(new QFilter("1", "=", 2));
        }
        else {
            // With a scenario chosen, rows are limited by the data-permission filter built from
            // the scenario id for "epml_checktmpl".
            e.addCustomQFilter(EpmlBizDataPermHelper
                    .getQfitler2Manager(getScenario().p1, "epml_checktmpl").qFilter());
        }
    }


    @Override
    protected String getTreeBaseEntityId() {
        return "epml_checktmplcatalog";
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_add":
                openCheckTmplEditForm(null);
                break;
            case "btn_delete":
                doDeleteCheckTmpl();
                break;
            case "btn_refresh":
                rerfresh();
                break;
            case "btn_enable":
            case "btn_disable":
                // Both items share one handler, and the flag is true only for "btn_enable".
                updateStatus("btn_enable".equals(itemKey));
                break;
            default:
                break;
        }
    }

    /**
     * Sets the selected templates to enabled or disabled after three checks: the selection is not
     * empty, every selected id still exists, and the record is not already in the target state.
     * Example: enabling three rows, one of them already enabled, loads two records, saves two and
     * logs their two numbers. If all rows are already in the target state, a tip is shown and
     * nothing is saved.
     */
    private void updateStatus(boolean enable) {
        StatusEnum statusEnum = enable ? StatusEnum.ENABLE : StatusEnum.DISABLE;
        List<Long> selectedIds = getSelectedIds();
        if (selectedIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u6570\u636e\u3002","CheckTmplListPlugin_1", "epm-epml-formplugin", new Object[0]));
            return;
        }
        // If fewer ids come back than were selected, some rows were deleted elsewhere, and the
        // whole action stops before anything is loaded.
        if (QueryServiceHelper.queryPrimaryKeys("epml_checktmpl",
                new QFilter("id", "in", selectedIds).toArray(), null,
                -1).size() != selectedIds.size()) {
            getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002","CheckTmplListPlugin_2", "epm-epml-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> updateData = new ArrayList<>(16);
        // The status filter loads only records in the opposite state ("0" when enabling, "1" when
        // disabling), so records already in the target state drop out here.
        Arrays.stream(
                BusinessDataServiceHelper.load(
                        "epml_checktmpl",
                        new StringJoiner(",")
                                .add("id")
                                .add("number")
                                .add("status")
                                .add("modifier")
                                .add("modifytime").toString(),
                        new QFilter("id", "in", selectedIds)
                                .and("status", "=", enable ? "0" : "1").toArray())
        ).forEach(dyn -> {
            // Besides the new status, each record gets the current user and time as its modifier
            // stamp, and only the listed fields are loaded and saved.
            dyn.set("status", enable);
            dyn.set("modifier", RequestContext.get().getCurrUserId());
            dyn.set("modifytime", TimeServiceHelper.now());
            updateData.add(dyn);
        });
        // An empty list here means every selected row was already in the target state, and the
        // status text fills both placeholders.
        if (updateData.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2%1$s\uff0c\u65e0\u9700\u518d%2$s\u3002","CheckTmplListPlugin_3", "epm-epml-formplugin", new Object[0]), statusEnum.getDesc(),statusEnum.getDesc()));
        }
        else{
            SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s\u6210\u529f\u3002","CheckTmplListPlugin_4", "epm-epml-formplugin", new Object[0]), statusEnum.getDesc()));
            // The list is refreshed before the log is written, and the log lists the numbers of
            // only the records that changed.
            rerfresh();
            OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), enable ? OperationTypeEnum.ENABLE : OperationTypeEnum.DISABLE, OperationMsgUtil.getSaveSucTipWithNumber(
                    updateData.stream().map(e -> e.getString("number")).collect(Collectors.joining(","))
            ));
        }
        // This runs whether or not anything was saved, and it drops every temporary cache entry
        // whose key starts with "getCheckTmpl." so later reads see the current status.
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey("getCheckTmpl.");
    }

    /**
     * Every selected template is checked before the user is asked to confirm. The first template
     * that fails shows a tip with its number and ends the action with nothing deleted. A template
     * fails if its scenario route has a checksum report form and checksum records point to it, or
     * if it is enabled.
     */
    private void doDeleteCheckTmpl() {
        if (getSelectedIds().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u5220\u9664\u3002","CheckTmplListPlugin_5", "epm-epml-formplugin", new Object[0]));
            return;
        }
        for (DynamicObject tmpl : QueryServiceHelper.query("epml_checktmpl",
                new StringJoiner(",")
                        .add("id")
                        .add("number")
                        .add("checkscenario.id")
                        .add("status")
                        .toString(),
                new QFilter("id", "in", getSelectedIds()).toArray())) {
            // 已存在对账记录时，不允许删除
            SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(tmpl.getLong("checkscenario.id"));
            // Existing checksum records are looked up only when the scenario route sets a checksum
            // report form number; otherwise only the enabled check applies.
            if (StringUtils.isNotEmpty(sceneRouteBean.getCheckSumReportFormRouteBean().getFormNum())) {
                if (CheckDBServiceHelper.exists((Long) getScenario().p1, CheckMainModelTypeEnum.CHECKSUM,
                        new QFilter("checktmpl", "=", tmpl.getLong("id")))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("\u5bf9\u8d26\u65b9\u6848%s\u5df2\u5b58\u5728\u5bf9\u8d26\u8bb0\u5f55\uff0c\u65e0\u6cd5\u5220\u9664\u3002","CheckTmplListPlugin_6", "epm-epml-formplugin", new Object[0]), tmpl.getString("number")));
                    return;
                }
            }
            if (tmpl.getBoolean("status")) {
                getView().showTipNotification(String.format(ResManager.loadKDString("\u5bf9\u8d26\u65b9\u6848%s\u5df2\u542f\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002","CheckTmplListPlugin_7", "epm-epml-formplugin", new Object[0]), tmpl.getString("number")));
                return;
            }
        }
        // The prompt shows how many rows are selected, and the callback id "DELETE_CHECKTMPL_BACK"
        // links the answer to confirmCallBack.
        getView().showConfirm(
                String.format(ResManager.loadKDString("\u5220\u9664\u9009\u4e2d\u7684%s\u6761\u8bb0\u5f55\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u8981\u5220\u9664\u8be5\u8bb0\u5f55\u5417\uff1f","CheckTmplListPlugin_8", "epm-epml-formplugin", new Object[0]), getSelectedIds().size()),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("DELETE_CHECKTMPL_BACK", this));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("DELETE_CHECKTMPL_BACK".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes == event.getResult()) {
                // The selection is read again when the user confirms. The numbers are collected
                // before the delete because the rows can no longer be queried afterwards, and the
                // set drops duplicates from the log text.
                Set<String> numbers = QueryServiceHelper
                        .query("epml_checktmpl", "number", new QFilter("id", "in", getSelectedIds()).toArray())
                        .stream().map(e -> e.getString("number"))
                        .collect(Collectors.toSet());
                DeleteServiceHelper.delete("epml_checktmpl", new QFilter[] {new QFilter("id", "in", getSelectedIds())});
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(String.join(",", numbers)),"");
                getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002","CheckTmplListPlugin_9", "epm-epml-formplugin", new Object[0]));
                rerfresh();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Copy needs exactly one selected row; any other count throws. A selected row that has
        // been deleted cancels the operation with a tip instead of throwing.
        if (args.getSource() instanceof Copy) {
            if (getSelectedIds().size() != 1) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u590d\u5236\u3002","CheckTmplListPlugin_10", "epm-epml-formplugin", new Object[0]));
            }
            if (!QueryServiceHelper.exists("epml_checktmpl", args.getListSelectedData().get(0).getPrimaryKeyValue())) {
                getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5148\u5237\u65b0\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002","CheckTmplListPlugin_11", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * A null id opens a new record under the focused catalog, and a non-null id edits that record.
     * The page id joins the main view's page id (or this view's own), the app id and the id text,
     * so opening the same record again brings its open tab forward instead of opening a second
     * one.
     */
    private void openCheckTmplEditForm(Long id) {
        Long catalogId = IDUtils.toLong2(getFocusNode().item2);
        // A new record needs a focused catalog whose id converts to something other than 0, while
        // edits skip this check.
        if (id == null && catalogId == 0) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5de6\u6811\u65b9\u6848\u5206\u7c7b\u3002","CheckTmplListPlugin_12", "epm-epml-formplugin", new Object[0]));
        }
        if (getScenario() == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u60c5\u666f\u3002","CheckElimPlanListPlugin_2", "epm-epml-formplugin", new Object[0]));
        }
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = new StringJoiner("_")
                .add(mainPageView == null ? getView().getPageId() : mainPageView.getPageId())
                .add(getView().getFormShowParameter().getAppId())
                .add(IDUtils.toString(id)).toString();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // The already-open view is activated, and the action is sent so the client shows the
            // switch.
            getView().sendFormAction(childFormView);
        } else {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("epml_checktmpl");
            showParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            // The close callback comes back to this plugin with the id "refresh_back".
            showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
            if (id == null) {
                showParameter.setCustomParam("catalogId", catalogId);
            } else if (!QueryServiceHelper.exists("epml_checktmpl", id)) {
                throw new KDBizException(ResManager.loadKDString("\u65b9\u6848\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5148\u5237\u65b0\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002","CheckTmplListPlugin_13", "epm-epml-formplugin", new Object[0]));
            } else {
                showParameter.setPkId(id);
            }
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter,parentView != null ? parentView : getView(), getBizAppId());
            showParameter.setPageId(pageId);
            // The edit page receives the scenario id as the custom parameter "checkscenario".
            showParameter.setCustomParam("checkscenario",getScenario().p1);
            showParameter.setParentPageId(getView().getPageId());
            // When this page is embedded, the form opens through the parent view, and the action
            // is sent to the parent so the client renders it there.
            if(parentView == null) {
                getView().showForm(showParameter);
            }else {
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            }
        }
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only Vector controls are handled, which covers the "btn_up" and "btn_down" buttons
        // registered in registerListener.
        if (!(source instanceof Vector)) {
            return;
        }
        String key = ((Vector) source).getKey();
        String appPkId = AppUtils.getAppPkId(getView());
        EntityType entityType = this.getBillEntityType();
        String entityNum = entityType.getName();
        LocaleString displayName = entityType.getDisplayName();
        if ("btn_up".equals(key) || "btn_down".equals(key)) {
            // Moving a catalog node requires the current user to hold the given permission item on
            // this bill entity in this app; without it an exception is thrown.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VIG7M4KC1");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u65e0\u201c%1$s\u5206\u7c7b\u201d\u7684\u201c\u4fee\u6539\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002","AbstractTreeBillPlugin_2", "epm-epml-formplugin", new Object[0]),
                        displayName.getLocaleValue()));
            }
            if (this.isRootCatalog()) {
                throw new KDBizException(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u652f\u6301\u4e0a\u4e0b\u79fb\u52a8","CheckTmplListPlugin_14", "epm-epml-formplugin", new Object[0]));
            }
            // The flag is true for "btn_up", and the base class then calls doUpAndDownCatalog with
            // the node to swap.
            upAndDownCatalog(Objects.equals(key, "btn_up"));
        }

    }

    @Override
    protected void setTreeContext(DynamicTreeContext context) {
        super.setTreeContext(context);
        // Tree nodes are ordered by "sequence", the value doUpAndDownCatalog swaps, so a move
        // shows up once the tree is rebuilt.
        context.setOrderby("sequence");
        context.setRootName(ResManager.loadKDString("\u5168\u90e8","CheckTmplListPlugin_15", "epm-epml-formplugin", new Object[0]));
        if (getScenario() == null) {
            context.setqFilters(new QFBuilder("1", "=", 2).toArray());
        }
        else {
            // Catalog nodes are limited to those of the selected scenario, the same scenario that
            // limits the list rows.
            context.setqFilters(new QFBuilder("checkscenario", "=", (Long) getScenario().p1).toArray());
        }
    }

    @Override
    public void openCatalogPageCustomParam(BillShowParameter showParameter) {
        if (getScenario() == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u60c5\u666f\u3002","CheckElimPlanListPlugin_2", "epm-epml-formplugin", new Object[0]));
        }
        // The catalog edit page receives the scenario id so a new catalog is created under the
        // selected scenario.
        showParameter.setCustomParam("checkscenario", getScenario().p1);
    }

    @Override
    protected String getCategoryFieldKey() {
        return "catalog";
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("number".equals(args.getFieldName())) {
            // Default hyperlink handling is cancelled. The "btn_update" permission is checked
            // first, and the record then opens through openCheckTmplEditForm, which brings an
            // already open tab forward.
            args.setCancel(true);
            checkOperationPerm("btn_update");
            openCheckTmplEditForm(IDUtils.toLong2(((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue()));
        }
    }

    @Override
    protected boolean isDelete() {
        // A catalog cannot be deleted while any template's "catalog" field, the key from
        // getCategoryFieldKey, points to the focused node; only then does the base-class check
        // run.
        if (QueryServiceHelper.exists("epml_checktmpl", new QFilter("catalog","=",IDUtils.toLong2(getFocusNode().item2)).toArray())) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u5206\u7c7b\u4e0b\u5b58\u5728\u6a21\u677f\u65b9\u6848\u65f6\uff0c\u4e0d\u5141\u8bb8\u5220\u9664","CheckTmplListPlugin_16", "epm-epml-formplugin", new Object[0]));
        }
        return super.isDelete();
    }

    @Override
    public void doUpAndDownCatalog(String selectNodeId, String swapNodeId, List<TreeNode> brothers, TreeNode parentNode) {
        // Swaps the sequence values of the selected node and its neighbour in the catalog entity,
        // with the sibling list passed along.
        AccountOrgHelper.get().swapSeq(getTreeBaseEntityId(), IDUtils.toLong(selectNodeId), IDUtils.toLong(swapNodeId), brothers);
    }

    public Pair<Long,String> getScenario() {
        // Returns the selected scenario as a pair of id and number, or null when none is chosen;
        // callers read p1 for the id.
        DynamicObject checkscenario = (DynamicObject) getModel().getValue("checkscenario");
        if (checkscenario != null) {
            return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
        }
        return null;
    }
}
