/*
 * Drives a list page with a category tree on the left and a bill list on the right. Clicking a
 * tree node refreshes the bill list, and the list's filter listener limits rows to the focused
 * category, or to it and its descendants, through a category-aware data permission filter. The
 * category entity is found from the bill's "category" basedata property, so the bill type must
 * have one. Add and edit open the category form modally and rebuild the tree when it closes.
 * Delete asks for confirmation, removes the category subtree and moves the affected bills to the
 * deleted node's parent.
 */
package kd.epm.epdm.formplugin.importscheme;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.dataperm.context.EpdmBizCataLogBillListPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.common.util.LongUtil;

public class EPMDTreeBillListPlugin extends AbstractBaseListPlugin {

    private static final String SEARCH = "searchap";
    private static final String CATALOG_ADD = "catalog_add";
    private static final String CATALOG_MODIFY = "catalog_modify";
    private static final String CATALOG_DELETE = "catalog_delete";
    private static final String CATALOG_DELETE_BACK = "catalog_delete_back";


    private static final String CATEGORY = "category";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String PARENT = "parent";

    private static final String CREATE_TIME = "createtime";


    /**
     * Page cache key for the focused tree node id: refresh writes it after every rebuild, and
     * getFocusNode reads it back when the tree reports no focus.
     */
    public static final String FOCUS_NODE_ID = "FocusNodeId";

    /**
     * Model field holding the include-sub flag: changing it rebuilds the tree, and when it is
     * false the bill filter uses only the focused category.
     */
    private static final String IS_INCLUDE_SUB = "isincludesub";

    /**
     * Starts from the form id of the event source, but when the show parameter is a list parameter
     * it returns that list's bill form id, so callers get the bill entity rather than the list
     * form.
     */
    public String getFormId(PreOpenFormEventArgs e) {
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }

    @Override
    public void initialize() {
        super.initialize();

        BillList billList = this.getControl("billlistap");
        TreeView tv = (TreeView) getView().getControl("treeviewap");

        // Each node click reloads the bill list so that the filter listener below runs again with
        // the newly focused node.
        tv.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                //刷新单据列表
                billList.refresh();
                //清除后记得清选
                billList.clearSelection();
            }
        });

        // 对单据列表进行过滤，只显示左侧树下面的数据
        billList.addSetFilterListener(event -> {
            // The listener appends to the event's filter list, so conditions already on the list
            // stay in force.
            List<QFilter> qFilters = event.getQFilters();
            Tuple<String, String> focusNode = getFocusNode();
            String nodeId = focusNode.item2;
            // With no focused node, or the synthetic "root" node, the filter "1 != 1" matches
            // nothing, so the list stays empty until a concrete category is chosen.
            if (nodeId == null || "root".equals(nodeId)) {
                qFilters.add(new QFilter("1", "!=", 1));
                return;
            }
            String entityName = getTreeBaseEntityId();
            // For example, with focus 5 whose children are 6 and 7: include-sub true gives {5, 6,
            // 7}, and false gives {5}.
            Set<Long> cataids = queryAllSonOfFocusNode(entityName, nodeId);
            // The category ids are joined with the read-write permission rules from
            // createPermContext, and only the resulting filter is added.
            QFilter qf = BizDataPermHelper.getRightListsQfilterWithCatalog(createPermContext(null), cataids).qFilter();
            qFilters.add(qf);
        });
    }

    /**
     * Builds a READ_WRITE permission context for the bill entity, with a handler bound to both the
     * category entity and the bill entity; creator records are matched on the field named
     * "creater". The argument becomes the context's custom parameter, and the filter listener
     * passes null.
     */
    private BizTreeListPermContext createPermContext(Object obj) {
        String baseEntityId = getTreeBaseEntityId();
        EntityType billEntityType = getBillEntityType();
        BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext(billEntityType.getName(), DataPermTypeEnum.READ_WRITE);
        //是否需要自定属性
        bizTreeListPermContext.setCustomParam(obj);
        EpdmBizCataLogBillListPermHandler handler = new EpdmBizCataLogBillListPermHandler(baseEntityId, billEntityType.getName());
        handler.setCreatorIdKey("creater");
        bizTreeListPermContext.setHandler(handler);
        return bizTreeListPermContext;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView tree = (TreeView) this.getControl("treeviewap");

        Search search = (Search) getControl(SEARCH);
        // Pressing enter in the search box runs a tree search over the category tree with the
        // typed text.
        search.addEnterListener(event -> new TreeSearchHelper(tree, event.getText()).search());

        // The three catalog buttons are handled in click, keyed by control key.
        addClickListeners(CATALOG_ADD, CATALOG_MODIFY, CATALOG_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the category tree when the page's data is first created, keeping whatever focus
        // the tree state already has.
        refresh(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();

        // 包含子分类下的数据
        if (IS_INCLUDE_SUB.equals(property.getName())) {
            refresh(null);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        // Only Vector controls are handled here; other click sources return early after the base
        // class handling.
        if (!(source instanceof Vector)) {
            return;
        }
        String key = ((Vector) source).getKey();
        String appPkId = AppUtils.getAppPkId(getView());
        EntityType billEntityType = this.getBillEntityType();
        String entityNum = billEntityType.getName();
        LocaleString displayName = billEntityType.getDisplayName();
        if (CATALOG_ADD.equals(key)) {
            // Checks the current user's permission item for this app and bill entity; on failure
            // it throws with a localized message naming the entity's display name.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VGJB5WUSL");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“新增”权限，请联系管理员。", "EPMDTreeBillListPlugin_1", "epm-epml-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            openCatalogPage(OperationStatus.ADDNEW);
        } else if (CATALOG_MODIFY.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VIG7M4KC1");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“修改”权限，请联系管理员。", "EPMDTreeBillListPlugin_2", "epm-epml-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            // The root check runs after the permission check, so a user without the edit
            // permission gets the permission error even on the root node.
            if (isRoot()) {
                throw new KDBizException(ResManager.loadKDString("根节点不能编辑。", "EPMDTreeBillListPlugin_3", "epm-epml-formplugin", new Object[0]));
            }
            openCatalogPage(OperationStatus.EDIT);
        } else if (CATALOG_DELETE.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VJG=V=9S+");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“删除”权限，请联系管理员。", "EPMDTreeBillListPlugin_4", "epm-epml-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            TreeView tv = (TreeView) getView().getControl("treeviewap");
            // The focus node must exist and must not be the synthetic tree node with id "root";
            // its display text goes into the confirmation message.
            Object nodeName = Optional.ofNullable(tv.getTreeState().getFocusNode())
                    .filter(id -> !"root".equals(id.get("id")))
                    .map(map -> map.get("text"))
                    .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择具体分类节点。", "EPMDTreeBillListPlugin_5", "epm-epml-formplugin", new Object[0])));
            // This is a second root check: it rejects a category record whose number is "root",
            // which differs from the synthetic tree node tested above.
            if (isRoot()) {
                throw new KDBizException(ResManager.loadKDString("根节点不能删除。", "EPMDTreeBillListPlugin_6", "epm-epml-formplugin", new Object[0]));
            }
            // Nothing is deleted here; deletion runs from confirmCallBack once the dialog returns
            // with CATALOG_DELETE_BACK.
            this.getView().showConfirm(String.format(ResManager.loadKDString("分类%1$s下的数据将会被移动到其直接上级分类上，是否继续删除？", "EPMDTreeBillListPlugin_7", "epm-epml-formplugin", new Object[0]), nodeName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CATALOG_DELETE_BACK, this));
        }
    }

    // 判断是不是根节点
    private boolean isRoot() {
        // Root status is decided by the stored record, not by the tree: the focused id is looked
        // up in the category entity and its number compared with "root".
        Tuple<String, String> focusNode = getFocusNode();
        String nodeId = focusNode.item2;
        String entityName = getTreeBaseEntityId();

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(nodeId))});
        // A missing record counts as not root.
        return null != dynamicObject && "root".equals(dynamicObject.getString("number"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        // "refresh_back" is the callback id set in openCatalogPage, so closing the category form
        // in any way rebuilds the tree with the current focus kept.
        if ("refresh_back".equals(actionId)) {
            refresh(null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes result from the confirmation dialog triggers catalogDelete; any other result
        // leaves the data untouched.
        if (CATALOG_DELETE_BACK.equals(event.getCallBackId())
                && MessageBoxResult.Yes == event.getResult()) {
            catalogDelete();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();

        // A Refresh operation is replaced by a tree rebuild, and cancelling it stops the default
        // list refresh from also running.
        if (source instanceof Refresh) {
            refresh(null);
            // 取消这个刷新而不要base原有的功能
            args.setCancel(true);
        }
    }

    /**
     * Rebuilds the category tree into the tree control, with nodes ordered by creation time and
     * the root labelled with the category entity's display name. A null argument keeps the tree's
     * current focus, and the builder's nodeClick is called on the rebuilt tree. The focused id is
     * then written to the page cache.
     */
    public void refresh(String focusNodeId) {
        TreeView tv = (TreeView) getView().getControl("treeviewap");
        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }

        String baseEntityId = getTreeBaseEntityId();

        DynamicTreeContext context = new DynamicTreeContext(baseEntityId);
        context.setOrderby(CREATE_TIME);
        context.setFocusTreeId(focusNodeId);

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
        context.setRootName(dataEntityType.getDisplayName().getLocaleValue());
        AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        treeBuilder.nodeClick();
        this.getPageCache().put(FOCUS_NODE_ID, tv.getTreeState().getFocusNodeId());

    }

    /**
     * Resolves the category entity id from the bill's "category" property and throws a localized
     * error when that property is missing or is not a basedata property. Nearly every tree
     * operation calls it.
     */
    private String getTreeBaseEntityId() {
        EntityType entityType = getBillEntityType();

        return Optional.ofNullable(entityType.getProperty(CATEGORY))
                .filter(BasedataProp.class::isInstance)
                .map(BasedataProp.class::cast)
                .map(BasedataProp::getBaseEntityId)
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("右表单据需要存在标识为%1$s的基础资料分类树。", "EPMDTreeBillListPlugin_8", "epm-epml-formplugin", new Object[0]), CATEGORY)));
    }

    private EntityType getBillEntityType() {
        BillList billList = this.getControl("billlistap");
        EntityType entityType = billList.getEntityType();
        return entityType;
    }

    private void openCatalogPage(OperationStatus status) {
        TreeView tv = (TreeView) getView().getControl("treeviewap");
        // An empty id or the "root" node becomes null, so the user gets a tip instead of an
        // exception; any other id is parsed as a Long.
        Long focusNodeId = Optional.ofNullable(tv.getTreeState().getFocusNodeId())
                .filter(id -> !id.isEmpty() && !"root".equals(id))
                .map(Long::valueOf).orElseGet(() -> null);
        // Id 0 is also treated as no selection.
        if (null == focusNodeId || focusNodeId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。", "EPMDTreeBillListPlugin_5", "epm-epml-formplugin", new Object[0]));
            return;
        }
        String entityName = this.getTreeBaseEntityId();

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(entityName);
        showParameter.setStatus(status);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        // A new category is opened with the focused node passed as its "parent" custom parameter;
        // edit opens the focused record itself by primary key.
        if (status == OperationStatus.ADDNEW) {
            showParameter.setCustomParam(PARENT, focusNodeId);
        } else {
            showParameter.setPkId(focusNodeId);
        }
        getView().showForm(showParameter);
    }

    private void catalogDelete() {
        String entityName = getTreeBaseEntityId();
        Tuple<String, String> focusNode = getFocusNode();
        String focusNodeId = focusNode.item2;

        // The focused record is loaded before deletion because its number is needed for the
        // operation log afterwards.
        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(focusNodeId), MetadataServiceHelper.getDataEntityType(entityName));
        // The subtree always starts with the focused id, so the set holds the node itself plus
        // every descendant.
        Set<Long> ids = querySubtree(entityName, focusNodeId);
        if (ids.isEmpty()) {
            return;
        }
        // Removes the focused category and all its descendants, whatever "isincludesub".
        DeleteServiceHelper.delete(entityName,
                new QFilter[]{new QFilter(ID, "in", ids)});
        /*
         * 将子节点下的单据也挂到父节点上
         */
        EntityType entityType = this.getBillEntityType();
        String billEntityName = entityType.getName();
        // Loads only the category field of bills that point at any deleted category.
        DynamicObject[] load = BusinessDataServiceHelper.load(billEntityName, CATEGORY,
                new QFBuilder(CATEGORY, "in", ids).toArray());

        // The target is the tree node's parentid: deleting 5 (parent 2) with child 6 moves bills
        // from both 5 and 6 to 2.
        long pId = LongUtil.toLong(focusNode.item1);
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set(CATEGORY, pId);
        }
        SaveServiceHelper.save(load);

        // The tree is rebuilt before the log entry, which records the deleted category's number.
        refresh(null);
        OperationLogUtil.writeLog(AppUtils.getAppPkId(getView()), entityName,
                new OperationTypeInfo("deletecategory", new MultiLangEnumBridge("删除分类", "EPMDTreeBillListPlugin_9", "epm-epml-formplugin")),
                OperationMsgUtil.getDeleteSucWithNumber(dynamicObject1.getString(NUMBER)));
    }

    /**
     * Returns (parentid, id) of the focused tree node. When the tree has no focus, the parent is
     * null and the id comes from the page cache written by refresh.
     */
    private Tuple<String, String> getFocusNode() {
        TreeView tv = this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (null == focusNode || focusNode.isEmpty()) {
            return new Tuple<>(null, (String) this.getPageCache().get(FOCUS_NODE_ID));
        } else {
            return new Tuple<>((String) focusNode.get("parentid"),
                    (String) focusNode.get(ID));
        }
    }

    /**
     * 获取当前节点的所有子孙点
     */
    private Set<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId) {
        // Only an explicit false narrows the result; a null flag still returns the full subtree.
        Boolean isIncludeSub = (Boolean) this.getModel().getValue(IS_INCLUDE_SUB);
        //如果是不包含子节点，直接将设置的节点放入
        if (Boolean.FALSE.equals(isIncludeSub)) {
            return Sets.newHashSet(LongUtil.toLong(focusNodeId));
        }
        return querySubtree(entityName, focusNodeId);
    }

    /** The focused node and every node below it, whatever the include-sub setting. */
    private Set<Long> querySubtree(String entityName, String focusNodeId) {
        // The id must be numeric; Long.valueOf throws NumberFormatException otherwise.
        Long focusNode = Long.valueOf(focusNodeId);
        // Loads every category's id and parent in one query and walks the hierarchy in memory,
        // instead of querying once per level.
        QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, String.join(",", ID, PARENT), qfBuilder.toArray());

        ListMultimap<Long, Long> multimap = ArrayListMultimap.create();
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong(ID);
            long parentId = dynamicObject.getLong(PARENT);
            // Children are grouped under their parent id, so each lookup by parent gives its
            // direct children.
            multimap.put(parentId, id);
        }
        Set<Long> ids = new HashSet<>(16);
        findSonId(focusNode, multimap, ids);
        return ids;
    }

    private void findSonId(Long focusNode, ListMultimap<Long, Long> map, Set<Long> ids) {
        // Set.add returns false for an id already collected, which ends the recursion; a cycle in
        // the parent links therefore stops instead of looping forever.
        if (!ids.add(focusNode)) {
            return;
        }
        // ArrayListMultimap returns an empty list for an id with no children, so leaves end the
        // walk; for example 5→{6,7} and 6→{8} yields {5, 6, 8, 7}.
        List<Long> list = map.get(focusNode);
        for (Long l : list) {
            findSonId(l, map, ids);
        }
    }


}
