/*
 * Drives a list form whose left tree holds the category records of a base-data entity and whose
 * right list shows the bills filed under the focused category. A node click reloads the list, and
 * setFilter limits the category field to the focused node alone or to its whole subtree, depending
 * on the isincludesub model field. Toolbar clicks check permissions, then open the category form
 * modally or ask to confirm a delete. The close and confirm callbacks then rebuild the tree, or
 * delete categories and move their bills to the parent category. Each rebuild caches the focused
 * node id in the page cache, and getFocusNode falls back to it.
 */
package kd.epm.epdm.formplugin;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.common.util.LongUtil;

/**
 * 抽象的树表单插件
 */
public class AbstractTreeBillPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Key of the search control; registerListener looks the control up by the same literal value.
     */
    protected final static String SEARCH = "searchap";

    /**
     * Toolbar item keys that click handles; registerListener registers the add, modify and delete
     * keys as click listeners.
     */
    protected final static String CATALOG_ADD = "catalog_add";

    protected final static String CATALOG_MODIFY = "catalog_modify";

    protected final static String CATALOG_DELETE = "catalog_delete";

    /**
     * Callback id that ties the delete confirmation dialog to confirmCallBack.
     */
    protected final static String CATALOG_DELETE_BACK = "catalog_delete_back";

    protected final static String BTN_UP = "btn_up";

    protected final static String BTN_DOWN = "btn_down";

    /**
     * Default key of the bill field that holds the category; subclasses change it through
     * getCategoryFieldKey.
     */
    protected final static String CATEGORY = "category";

    /**
     * Field names of the category entity, read when the tree is built and when the parent
     * hierarchy is walked.
     */
    protected static final String ID = "id";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String PARENT = "parent";
    protected static final String CREATE_TIME = "createtime";

    /**
     * Page cache key for the last focused node id; it is written after every tree rebuild and read
     * by getFocusNode when the tree state has no focus.
     */
    public static final String FOCUS_NODE_ID = "FocusNodeId";
    /**
     * Boolean model field; false limits the list to the focused category itself, and any other
     * value, null included, adds all its descendants.
     */
    protected static final String IS_INCLUDE_SUB = "isincludesub";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin so that treeNodeClick runs on each node click; the
        // setBillListOrderBy hook runs once here.
        this.getTreeView().addTreeNodeClickListener(this);
        this.setBillListOrderBy();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final Search search = this.getControl("searchap");
        search.addEnterListener(event -> {
            final TreeSearchHelper searchHelper = new TreeSearchHelper(this.getTreeView(), event.getText());
            // Matching is a plain substring test on the node's short or long text, so it is
            // case-sensitive.
            searchHelper.setMatchFunction((node, k) -> node.getText().contains(k) || node.getLongText().contains(k));
            searchHelper.search();
        });
        this.addClickListeners(new String[]{AbstractTreeBillPlugin.CATALOG_ADD, AbstractTreeBillPlugin.CATALOG_MODIFY, AbstractTreeBillPlugin.CATALOG_DELETE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree when the form data is first created; null keeps whatever node the tree
        // state already focuses.
        this.refresh(null);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        final BillList billList = this.getBillList();
        // Reloading the list runs setFilter again with the newly focused node, and clearing the
        // selection drops rows picked under the previous category.
        billList.refresh();
        billList.clearSelection();
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> qFilters = event.getQFilters();
        final String nodeId = this.getFocusNode().item2;
        // With no focused node, or the root focused, the always-false condition 1 != 1 makes the
        // list show no bills at all.
        if (nodeId == null || "root".equals(nodeId)) {
            qFilters.add(new QFilter("1", "!=", 1));
        } else {
            this.setFilter(qFilters, nodeId);
        }
    }

    protected void setFilter(List<QFilter> qFilters, String nodeId) {
        String entityName = this.getTreeBaseEntityId();
        final Set<Long> ids = this.queryAllSonOfFocusNode(entityName, nodeId);
        // Example: focus 5 with children 6 and 7 gives category in (5, 6, 7) with include-sub on,
        // and category in (5) with it set to false.
        qFilters.add(new QFilter(this.getCategoryFieldKey(), "in", ids));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        final IDataEntityProperty property = e.getProperty();
        // Toggling include-sub rebuilds the tree under a loading mask so the list filter follows
        // the new setting.
        if (IS_INCLUDE_SUB.equals(property.getName())) {
            this.showLoading((o) -> {
                this.refresh(null);
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Only toolbar items, which are Vector controls, are handled here; any other click source
        // is left to the parent class.
        if (!(source instanceof Vector)) {
            return;
        }
        final String key = ((Vector) source).getKey();
        final String appPkId = AppUtils.getAppPkId(this.getView());
        final EntityType entityType = this.getBillEntityType();
        String entityNum = entityType.getName();
        final LocaleString displayName = entityType.getDisplayName();
        if (AbstractTreeBillPlugin.CATALOG_ADD.equals(key)) {
            // Each action first checks the current user's permission on this app and bill entity,
            // using its own permission item, and throws before doing anything if it is missing.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VGJB5WUSL");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“新增”权限，请联系管理员。", "AbstractTreeBillPlugin_1", "epm-epml-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            // isAdd is a hook that may throw to veto the add; its return value is not read.
            this.isAdd();
            this.openCatalogPage(OperationStatus.ADDNEW);

        } else if (AbstractTreeBillPlugin.CATALOG_MODIFY.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VIG7M4KC1");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“修改”权限，请联系管理员。", "AbstractTreeBillPlugin_2", "epm-epml-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            // The root is detected by the focused node having no parent id, see isRootCatalog.
            if (this.isRoot()) {
                throw new KDBizException(ResManager.loadKDString("根节点不能编辑。", "AbstractTreeBillPlugin_3", "epm-epml-formplugin", new Object[0]));
            }
            this.openCatalogPage(OperationStatus.EDIT);

        } else if (AbstractTreeBillPlugin.CATALOG_DELETE.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VJG=V=9S+");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“删除”权限，请联系管理员。", "AbstractTreeBillPlugin_4", "epm-epml-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            final TreeView tv = this.getTreeView();
            // Throws when nothing is focused or the root is focused; otherwise it yields the node
            // text shown in the confirmation message.
            final Object nodeName = Optional.ofNullable(tv.getTreeState().getFocusNode())
                    .filter((id) -> !"root".equals(id.get("id"))).map((map) -> map.get("text"))
                    .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择具体分类节点。", "AbstractTreeBillPlugin_5", "epm-epml-formplugin", new Object[0])));
            this.isDelete();
            // The delete itself runs later in confirmCallBack, once the dialog closes with the
            // catalog_delete_back callback id.
            this.getView().showConfirm(String.format(ResManager.loadKDString("分类%1$s下的数据将会被移动到其直接上级分类上，是否继续删除？", "AbstractTreeBillPlugin_15", "epm-epml-formplugin", new Object[0]), nodeName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("catalog_delete_back", this));
        }
    }

    /**
     *  判断新增是否可以执行，不能执行则抛出异常
     */
    protected boolean isAdd() {
        // 默认可以新增
        return true;
    }

    /**
     *  判断删除是否可以执行，不能执行则抛出异常
     */
    protected boolean isDelete() {
        if (this.isRoot()) {
            throw new KDBizException(ResManager.loadKDString("根节点不能删除。", "AbstractTreeBillPlugin_6", "epm-epml-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     *	是否是根节点
     */
    private boolean isRoot() {
        return isRootCatalog();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final String actionId = event.getActionId();
        // The modal category form opened by openCatalogPage returns with this action id, so
        // closing it rebuilds the tree to show added or edited categories.
        if ("refresh_back".equals(actionId)) {
            this.refresh(null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the delete confirmation answered with Yes deletes anything; other callbacks and
        // answers are ignored.
        if (AbstractTreeBillPlugin.CATALOG_DELETE_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            this.catalogDelete();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The standard list Refresh operation is replaced by a tree rebuild and then cancelled.
        if (args.getSource() instanceof Refresh) {
            this.refresh(null);
            args.setCancel(true);
        }
    }

    /**
     *  刷新树数据
     */
    public void refresh(String focusNodeId) {
        final TreeView tv = this.getTreeView();

        // Null means keep the tree's current focus, so a rebuild does not jump to another node.
        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        final String baseEntityId = this.getTreeBaseEntityId();
        final DynamicTreeContext context = new DynamicTreeContext(baseEntityId);

        context.setSelectFields(String.join(",", AbstractTreeBillPlugin.ID, AbstractTreeBillPlugin.NUMBER, AbstractTreeBillPlugin.NAME, AbstractTreeBillPlugin.PARENT));
        context.setOrderby(AbstractTreeBillPlugin.CREATE_TIME);
        context.setFocusTreeId(focusNodeId);
        context.setRootName(this.getDefRootName(baseEntityId));

        // The subclass hook runs after the default fields, order and root name are set, so it can
        // override any of them.
        this.setTreeContext(context);

        final AbstractTreeBuilder<?> treeBuilder = this.getTreeBuilder(context).buildTree(tv);

        // Triggers the builder's node click on the rebuilt tree before the focus id is cached.
        treeBuilder.nodeClick();

        // Caching the focus lets getFocusNode still answer when the tree state later has no focus
        // map.
        this.getPageCache().put(AbstractTreeBillPlugin.FOCUS_NODE_ID, tv.getTreeState().getFocusNodeId());
    }

    /**
     *  获取根节点名称
     *
     */
    protected String getDefRootName(String treeBaseEntityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(treeBaseEntityId);
        return dataEntityType.getDisplayName().getLocaleValue();
    }

    /**
     *  获取树构造器
     *
     */
    protected SimpleDynamicTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    /**
     *  获取分类字段（基础资料）实体标识
     */
    protected String getTreeBaseEntityId() {
        final EntityType entityType = this.getBillEntityType();
        // The category field must be a base-data property, and its base entity is the one the tree
        // is built from; a missing field or any other property type throws.
        return Optional.ofNullable(entityType.getProperty(this.getCategoryFieldKey())).filter(BasedataProp.class::isInstance)
                .map(BasedataProp.class::cast).map(BasedataProp::getBaseEntityId)
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("右表单据需要存在标识为%1$s的基础资料分类树。", "AbstractTreeBillPlugin_8", "epm-epml-formplugin", new Object[0]), this.getCategoryFieldKey())));
    }

    protected EntityType getBillEntityType() {
        return this.getBillList().getEntityType();
    }

    /**
     * 打开分类管理页面
     *
     */
    protected void openCatalogPage(OperationStatus status) {
        openCatalogPage(status, true);
    }

    protected void openCatalogPage(OperationStatus status, boolean needFocus) {
        final TreeView tv = this.getTreeView();
        // A missing or empty id and the "root" id become null. Any other id must be numeric, or
        // Long.valueOf throws.
        final Long focusNodeId = Optional.ofNullable(tv.getTreeState().getFocusNodeId())
                .filter((id) -> !id.isEmpty() && !"root".equals(id)).map(Long::valueOf).orElseGet(() -> null);
        // When needFocus is false a null id passes through: as the parent parameter on add, or as
        // the primary key otherwise.
        if (needFocus) {
            // Zero is treated the same as no focused node.
            if (focusNodeId == null || focusNodeId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。", "AbstractTreeBillPlugin_5", "epm-epml-formplugin", new Object[0]));
                return;
            }
        }
        final String entityName = this.getTreeBaseEntityId();
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(entityName);
        showParameter.setStatus(status);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        // Edit and other non-add statuses open the focused category itself; add passes the focus
        // id as the new record's parent custom parameter.
        if (status != OperationStatus.ADDNEW) {
            showParameter.setPkId(focusNodeId);
        } else {
            showParameter.setCustomParam("parent", focusNodeId);
        }
        // Hook called last before the form is shown, so subclasses can add parameters or change
        // the defaults set above.
        this.openCatalogPageCustomParam(showParameter);
        this.getView().showForm(showParameter);
    }

    protected void openCatalogPageCustomParam(BillShowParameter showParameter) {
    }

    /**
     *  删除节点
     */
    private void catalogDelete() {
        final String entityName = this.getTreeBaseEntityId();
        final Tuple<String, String> focusNode = this.getFocusNode();
        final String focusNodeId = focusNode.item2;

        // Loaded before the delete so that its number is still available for the operation log at
        // the end.
        final DynamicObject focusObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(focusNodeId), MetadataServiceHelper.getDataEntityType(entityName));

        final Set<Long> ids = this.querySubtree(entityName, focusNodeId);
        if (ids.isEmpty()) {
            return;
        }
        // Every category in the collected set is deleted: the whole subtree, whatever isincludesub.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("id", "in", ids)});

        // 已删除分类下的单据调整到其上级分类
        final EntityType entityType = this.getBillEntityType();
        final String billEntityName = entityType.getName();
        // Only the category field is loaded, then each bill is moved to the deleted node's parent;
        // example: deleting 5 (parent 2) with child 6 moves the bills of 5 and 6 to category 2.
        final DynamicObject[] load = BusinessDataServiceHelper.load(billEntityName, this.getCategoryFieldKey(),
                new QFBuilder(this.getCategoryFieldKey(), "in", ids).toArray());
        final long pId = LongUtil.toLong(focusNode.item1);
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set(this.getCategoryFieldKey(), pId);
        }
        SaveServiceHelper.save(load);

        // The tree is rebuilt only after the bills are saved, so the list shows them under their
        // new category.
        this.refresh(null);

        OperationLogUtil.writeLog(AppUtils.getAppPkId(this.getView()), entityName, new OperationTypeInfo("deletecategory",
                new MultiLangEnumBridge("删除分类", "AbstractTreeBillPlugin_9", "epm-epml-formplugin")), OperationMsgUtil.getDeleteSucWithNumber(focusObject.getString(AbstractTreeBillPlugin.NUMBER)));
    }

    /**
     *  获取聚焦节点的信息
     *
     */
    protected Tuple<String, String> getFocusNode() {
        final TreeView tv = this.getTreeView();
        final Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        // The tuple is (parent id, node id) taken from the tree's focus map.
        if (focusNode != null && !focusNode.isEmpty()) {
            return new Tuple<>((String) focusNode.get("parentid"), (String) focusNode.get("id"));
        }
        // Without a focus map the cached id is used with a null parent, which isRootCatalog then
        // treats as the root.
        return new Tuple<>(null, this.getPageCache().get(AbstractTreeBillPlugin.FOCUS_NODE_ID));
    }

    /**
     *  查询焦点的所有子节点ID
     *
     */
    protected Set<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId) {
        // A null value is not FALSE, so it selects the full subtree just like true.
        final Boolean isIncludeSub = (Boolean) this.getModel().getValue(AbstractTreeBillPlugin.IS_INCLUDE_SUB);

        if (Boolean.FALSE.equals(isIncludeSub)) {
            return queryDirectsub(entityName, focusNodeId);
        }
        return querySubtree(entityName, focusNodeId);
    }

    /** The focused node and every node below it, whatever the include-sub setting. */
    private Set<Long> querySubtree(String entityName, String focusNodeId) {
        // A non-numeric id such as "root" makes Long.valueOf throw NumberFormatException.
        final Long focusNode = Long.valueOf(focusNodeId);
        // The 1 = 1 filter selects every category row, so the whole hierarchy is read in one query
        // and walked in memory.
        final QFBuilder qfBuilder = new QFBuilder("1", "=", 1);

        final DynamicObjectCollection query = QueryServiceHelper.query(entityName, String.join(",", AbstractTreeBillPlugin.ID, AbstractTreeBillPlugin.PARENT),
                qfBuilder.toArray());

        ListMultimap<Long, Long> map = ArrayListMultimap.create();

        for (DynamicObject dynamicObject : query) {
            final long id = dynamicObject.getLong(AbstractTreeBillPlugin.ID);
            final long parentId = dynamicObject.getLong(AbstractTreeBillPlugin.PARENT);
            // Keyed by parent, so map.get(p) lists the direct children of p.
            map.put(parentId, id);
        }

        Set<Long> ids = new HashSet<>(16);
        // Example: rows (2, parent 1), (3, parent 2), (4, parent 1); focus 1 gives {1, 2, 3, 4},
        // focus 2 gives {2, 3}.
        findSonId(focusNode, map, ids);
        return ids;
    }

    protected Set<Long> queryDirectsub(String entityName, String focusNodeId) {
        // A set holding only the focused id, so only bills filed directly under that category
        // match.
        return Sets.newHashSet(LongUtil.toLong(focusNodeId));
    }

    private void findSonId(Long focusNode, ListMultimap<Long, Long> map, Set<Long> ids) {
        // A node already in the set stops the recursion, so a cycle in parent links cannot loop
        // forever and each id is added once.
        if (!ids.add(focusNode)) {
            return;
        }
        final List<Long> list = map.get(focusNode);
        for (Long son : list) {
            this.findSonId(son, map, ids);
        }
    }

    protected TreeView getTreeView() {
        final TreeView tv = this.getView().getControl("treeviewap");
        return tv;
    }

    /**
     *	获取 right 单据的分类字段key
     *
     */
    protected String getCategoryFieldKey() {
        return CATEGORY;
    }

    /**
     *	当不使用的标准动态树中包含的SQL时，需要自行维护树结构
     *
     */
    protected void setTreeContext(DynamicTreeContext context) {
    }

    /**
     *  设置right表单列表默认排序，当不使用标准动态树时需要动态配置
     *
     */
    protected void setBillListOrderBy() {
    }

    /**
     * 判断树节点的权限，若符合规则则返回true，否则false
     *
     */
    protected boolean hasCategoryManagerPerm(Long cateId) {
        return true;
    }

    /**
     *  判断是否为根节点
     *
     */
    protected boolean isRootCatalog() {
        // A focus without a parent id counts as the root, including the page-cache fallback from
        // getFocusNode.
        Long pid = IDUtils.toLong(this.getFocusNode().item1);
        if (IDUtils.isNull(pid)) {
            return true;
        }
        return false;
    }

    protected boolean checkCatalog(Long catalogId) {
        // A null id is an error only when the root is not focused; otherwise the per-category
        // permission hook decides.
        if (IDUtils.isNull(catalogId) && !this.isRootCatalog()) {
            this.getView().showTipNotification(this.errorCheckCatalog());
            return false;
        }
        return this.hasCategoryManagerPerm(catalogId);
    }

    /**
     *  上移或者下移分类
     *
     */
    protected boolean upAndDownCatalog(boolean isUp) {
        final String nodeId = this.getFocusNode().item2;
        final Long catalogId = IDUtils.toLong(nodeId);
        if (!this.checkCatalog(catalogId)) {
            return false;
        }
        final String selectNodeId = IDUtils.toString(catalogId);
        // Nodes come from the tree the builder cached, not from the database.
        final TreeNode rootNode = AbstractTreeBuilder.getRootWithCache(this.getTreeView());
        final TreeNode selectNode = rootNode.getTreeNode(selectNodeId);
        if (selectNode == null) {
            return false;
        }
        TreeNode parentNode;
        // The root, or a node whose parent is missing from the cached tree, cannot be moved.
        if (!StringUtils.isEmpty(selectNode.getParentid()) && (null != (parentNode = rootNode.getTreeNode(selectNode.getParentid())))) {
            final List<TreeNode> brothers = parentNode.getChildren();
            int index = brothers.indexOf(selectNode);
            if (brothers.size() == 1) {
                this.getView().showTipNotification(this.errorUpDown());
                return false;
            }
            if (isUp && index == 0) {
                this.getView().showTipNotification(this.errorUp());
                return false;
            }
            if (!isUp && index == brothers.size() - 1) {
                this.getView().showTipNotification(this.errorDown());
                return false;
            }
            // Example: siblings [A, B, C] with B selected; moving up swaps with A at index 0,
            // moving down swaps with C at index 2.
            final String swapNodeId = brothers.get(isUp ? index - 1 : index + 1).getId();
            // Storing the swapped positions is left to this hook, which receives the sibling list
            // and parent node.
            this.doUpAndDownCatalog(selectNodeId, swapNodeId, brothers, parentNode);

            // Passing the moved id keeps that node focused after the rebuild.
            this.refresh(selectNodeId);

        } else {
            this.getView().showTipNotification(this.errorUpDown());
            return false;
        }
        return true;
    }

    /**
     *  保存分类位置
     *
     */
    protected void doUpAndDownCatalog(String selectNodeId, String swapNodeId, List<TreeNode> brothers, TreeNode parentNode) {
    }

    /**
     *	错误 - 未选中具体分类
     *
     */
    public String errorCheckCatalog() {
        return ResManager.loadKDString("请选择一条分类。", "AbstractTreeBillPlugin_10", "epm-epml-formplugin", new Object[0]);
    }

    /**
     *	错误 - 节点上下移动
     *
     */
    public String errorUpDown() {
        return ResManager.loadKDString("该分类的父节点只有一个下级节点，不能上移下移。", "AbstractTreeBillPlugin_11", "epm-epml-formplugin", new Object[0]);
    }

    /**
     *	错误 - 节点上移
     *
     */
    public String errorUp() {
        return ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbstractTreeBillPlugin_12", "epm-epml-formplugin", new Object[0]);
    }

    /**
     *	错误 - 节点下移动
     *
     */
    public String errorDown() {
        return ResManager.loadKDString("该分类已是当前父节点的最下层，不能下移。", "AbstractTreeBillPlugin_13", "epm-epml-formplugin", new Object[0]);
    }

    /**
     *  回调加载
     *
     */
    protected void showLoading(Consumer<Object> consumer) {
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中...", "AbstractTreeBillPlugin_14", "epm-epml-formplugin", new Object[0])));
            // The consumer always receives null; it runs while the loading mask is shown.
            consumer.accept(null);
        } catch (Exception e) {
            // The exception is rethrown unchanged, and the finally block still hides the mask when
            // the consumer fails.
            throw e;
        } finally {
            this.getView().hideLoading();
        }
    }

}
