/*
 * Shows a catalog tree on the left and a grid of storage-scheme tasks on the right, listing tasks
 * whose linked model sits in a catalog under the focused tree node. afterCreateNewData builds the
 * tree first and then fills the grid, because initEntry reads the focus node from the tree state
 * and the root that initDataModelTree caches. Toolbar clicks can reload the grid, set the deploy
 * status of the selected tasks to enabled or disabled, or open a run form for one selected row;
 * closing that form with true reloads the grid. Clicking a tree node reloads the grid, and
 * pressing Enter in the search box passes the tree and the typed text to leftSearch.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelTreeBuilderHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;

/**
 * 集成模式存储方案任务列表界面
 **/
public class IntegratedModeStorageSchemeTaskListPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        LeftTreeSearch {

    /**
     * Item keys compared in itemClick; SEARCHAP and TREEVIEW are control keys looked up when
     * listeners are registered and whenever the tree is read.
     */
    final static String REFRESH = "refresh";
    final static String ENABLE = "enable";
    final static String DISABLE = "disable";
    final static String RUN_DIRECTLY = "run_directly";
    final static String SEARCHAP = "searchap";
    final static String TREEVIEW = "templatecatalogtree";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        // Both the toolbar container and the single item keys are registered so that each of these
        // buttons reaches itemClick.
        this.addItemClickListeners(REFRESH, ENABLE, DISABLE, RUN_DIRECTLY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search se = this.getControl(SEARCHAP);
        // The Enter listener captures the tree fetched above and hands it to leftSearch with the
        // text typed in the box.
        se.addEnterListener(evt -> leftSearch(treeView, evt.getText()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        // The tree has to be built before initEntry runs, because initEntry looks up the focus
        // node in the root cached here.
        this.initDataModelTree(treeView, null);
        this.initEntry();
    }

    /**
     * 初始化数据模型目录树
     */
    private void initDataModelTree(TreeView treeView, String searchText) {
        // 先记录上次焦点节点的id
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // A prefix match on long_number keeps the root catalog and every catalog below it.
        QFilter qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        if (StringUtils.isNotEmpty(searchText)) {
            // The name filter is added only for non-empty text, so the null passed from
            // afterCreateNewData loads every catalog under the root.
            qFilter.and(new QFilter("name", "like", "%" + searchText + "%"));
        }
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        // The earlier focus id goes into the tree context along with the filters and field list.
        context.setFocusTreeId(focusNodeId);

        AbstractTreeBuilder treeBuilder = DataModelTreeBuilderHelper.buildTree(context, treeView);
        // 缓存根节点，方便后续操作
        TreeNode root = treeBuilder.getRoot();
        // The root is cached on the view so that initEntry can later get it through
        // getRootWithCache.
        DataModelTreeBuilderHelper.cacheNode(treeView, root);
        // The root node is shown only when its id is something other than "root".
        treeView.setRootVisible(!"root".equals(root.getId()));
    }

    private void initEntry() {
        // id > 0 is the base filter. The catalog filter is and-ed onto it only when the focus node
        // yields ids; otherwise every task with a positive id is listed.
        QFilter filter = new QFilter("id", ">", 0);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        // If the focus node map has no id entry, the lookup below is made with an empty id.
        String focusNodeId = (String) treeView.getTreeState().getFocusNode().getOrDefault("id", "");

        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        TreeNode focusNode = root.getTreeNode(focusNodeId);

        // The ids of the nodes under the focus node become the catalog list used to find data
        // models.
        List<Long> nodeIdsString = AbstractTreeBuilder.getAllChildNodeIds(focusNode, true).stream().map(x -> D.l(x))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(nodeIdsString)) {
            QFilter f = new QFilter("catalog", "in", nodeIdsString);
            // Models stored in those catalogs are read from epdm_dm, and their ids restrict tasks
            // through linkmodelid.
            DynamicObjectCollection query = QueryServiceHelper.query("epdm_dm", "id,number", f.toArray());
            List<Long> collect = query.stream().map(x -> IDUtils.toLong(x.getString("id")))
                    .collect(Collectors.toList());

            QFilter qFilter = new QFilter("linkmodelid", "in", collect);
            filter.and(qFilter);
        }

        DynamicObjectCollection query = QueryServiceHelper.query("epdm_undm_task",
                "id,number,name,type,runstatus,depstatus,month,week,day,hour,minute,creatorid.name,modifierid.name,createtime,modifytime,act,linkmodelid",
                filter.toArray(), "number asc");

        // The linked model ids of the returned tasks feed three lookups: bizext presence, DDL
        // state and deploy state.
        List<Long> ids = query.stream().map(x -> x.getLong("linkmodelid")).collect(Collectors.toList());
        QFilter bizFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection biz = QueryServiceHelper.query("epdm_datamodel", "id,bizext", bizFilter.toArray());

        // A model counts as business-extended when its bizext is non-empty. Collectors.toMap
        // throws IllegalStateException if the same id comes back twice.
        Map<Long, Boolean> id2biz = biz.stream()
                .collect(Collectors.toMap(x -> IDUtils.toLong(x.getLong("id")),
                        x -> StringUtils.isNotEmpty(x.getString("bizext"))));

        Map<Long, Boolean> isDDL = IntegratedModeHelper.isDDL(ids);
        Map<Long, Boolean> isDeploy = IntegratedModeHelper.isDeploy(ids);

        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // The grid is cleared before it is refilled, so repeated reloads from refresh, tree clicks
        // or callbacks never pile up rows.
        dynamicObjectCollection.clear();

        for (DynamicObject dynamicObject : query) {
            // Tasks with an empty number are skipped and get no row.
            if (StringUtils.isEmpty(dynamicObject.getString("number"))) {
                continue;
            }
            DynamicObject obj = dynamicObjectCollection.addNew();

            Long linkModelId = dynamicObject.getLong("linkmodelid");

            Long id = dynamicObject.getLong("id");
            obj.set("id", id);
            obj.set("number", dynamicObject.get("number"));
            obj.set("data_model_name", dynamicObject.get("name"));
            obj.set("data_model_number", dynamicObject.get("number"));

            // The type is "1" when the linked model has a non-empty bizext. It is "0" otherwise,
            // including when the model is missing from the map.
            String modeType = id2biz.getOrDefault(dynamicObject.getLong("linkmodelid"), false) ? "1" : "0";
            obj.set("data_model_type", modeType);
            obj.set("db", "");

            obj.set("storage_scheme", dynamicObject.get("act"));
            obj.set("storage_type", dynamicObject.get("type"));

            // Only tasks with act "1" get a schedule. The cron string is built as seconds (fixed
            // at 0), minute, hour, day, month and week; for example, minute 30, hour 2, day *,
            // month *, week ? gives "0 30 2 * * ?". Other rows leave corn and next_execute_time
            // unset.
            if (Objects.equals(dynamicObject.getString("act"), "1")) {
                String expression = "0 " + dynamicObject.get("minute") + " " + dynamicObject.get("hour") + " "
                        + dynamicObject.get("day") + " " + dynamicObject.get("month") + " " + dynamicObject.get("week");

                obj.set("corn", expression);
                // The description of the next run times is worked out from that same cron string
                // and stored as it comes back.
                String recentTopPlansDesc = DataFlowTriggerUtil.getRecentTopPlansDesc(new Timestamp(0L), null,
                        expression, 2);
                obj.set("next_execute_time", recentTopPlansDesc);
            }

            // depstatus "3" becomes status "1" and any other value becomes "0"; enabled() writes
            // "3" or "0", so this column follows the enable and disable buttons.
            String state = "3".equals(dynamicObject.getString("depstatus")) ? "1" : "0";
            obj.set("status", state);
            obj.set("task_status", dynamicObject.get("runstatus"));
            // The model status is "1" when either helper map marks the linked model true. Ids
            // missing from both maps count as false.
            String modelStatus = isDDL.getOrDefault(linkModelId, false) || isDeploy.getOrDefault(linkModelId, false)
                    ? "1"
                    : "0";
            obj.set("model_status", modelStatus);
            obj.set("creator", dynamicObject.get("creatorid.name"));
            obj.set("create_time", dynamicObject.get("createtime"));
            obj.set("modifier", dynamicObject.get("modifierid.name"));
            obj.set("modified_time", dynamicObject.get("modifytime"));
        }

        // updateView pushes the rebuilt rows to the client grid.
        this.getView().updateView("entryentity");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (REFRESH.equals(itemKey)) {
            this.initEntry();
        } else if (ENABLE.equals(itemKey)) {
            this.enabled(true);
            this.initEntry();
        } else if (DISABLE.equals(itemKey)) {
            this.enabled(false);
            this.initEntry();
        } else if (RUN_DIRECTLY.equals(itemKey)) {
            DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            EntryGrid entry = this.getControl("entryentity");
            int[] selectRows = entry.getSelectRows();
            // Running needs a selected row; with none, an error is shown and nothing opens.
            if (selectRows.length == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择一条记录。", "ViewAnalysisListPlugin_4", "epm-epml-formplugin"));
                return;
            }

            // Only the first selected row is run, even when several rows are selected.
            DynamicObject selectedRow = collection.get(selectRows[0]);
            String id = selectedRow.getString("id");
            String state = selectedRow.getString("status");
            String depStatus = selectedRow.getString("model_status");

            // Both values come from initEntry. The task must be enabled (status "1"), and its
            // model must be DDL'd or deployed (model_status "1").
            if (!"1".equals(state) || !"1".equals(depStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先启用并且部署模型。",
                                "IntegratedModeStorageSchemeTaskListPlugin_0", "epm-epml-formplugin"));
                return;
            }

            // rowId and name are put into the custom params map returned by this form's show
            // parameters, and that map is passed to the run form.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            params.put("rowId", IDUtils.toLong(id));
            params.put("name", selectedRow.getString("data_model_name"));
            // The action id given here is the one closedCallBack matches to tell the run form's
            // close apart from others.
            FormOpener.showForm(this, "epdm_im_var_ps_run", "", params, "epdm_im_var_ps_run");
        }
    }

    /**
     * 启用禁用
     */
    private void enabled(boolean enabled) {
        DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        EntryGrid entry = this.getView().getControl("entryentity");
        int[] selectRows = entry.getSelectRows();
        // With no selection, an error is shown and no scheme is changed.
        if (selectRows.length == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择一条记录。", "ViewAnalysisListPlugin_4", "epm-epml-formplugin"));
            return;
        }
        // Each selected row's scheme is fetched by its id. Rows whose scheme is not found are
        // passed over without a message.
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = collection.get(selectRow);
            String id = dynamicObject.getString("id");
            EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageSchemeById(IDUtils.toLong(id));
            if (storageScheme != null) {
                // "3" marks enabled and "0" disabled; initEntry reads these back into the status
                // column.
                storageScheme.setDepstatus(enabled ? "3" : "0");
                IntegratedModeHelper.saveOrUpdateByLinkedModeId(storageScheme);
            }
        }

        String msg = enabled
                ? ResManager.loadKDString("启用成功。", "IntegratedModeStorageSchemeTaskListPlugin_2", "epm-epml-formplugin")
                : ResManager.loadKDString("禁用成功。", "IntegratedModeStorageSchemeTaskListPlugin_3",
                "epm-epml-formplugin");
        this.getView().showSuccessNotification(msg);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // A node click reloads the grid so it lists the tasks under the newly focused node.
        this.initEntry();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Success is shown and the grid reloaded only when the run form's action id returns
        // Boolean true. A null, false or non-Boolean result does nothing.
        if ("epdm_im_var_ps_run".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null
                && closedCallBackEvent.getReturnData() instanceof Boolean
                && (Boolean) closedCallBackEvent.getReturnData()) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("执行成功。", "IntegratedModeStorageSchemeTaskListPlugin_1",
                            "epm-epml-formplugin"));

            this.initEntry();
        }
    }
}
