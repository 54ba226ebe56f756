/*
 * Drives a list page where a category tree on the left filters the bill list on the right, and
 * where tree nodes can be added, edited or deleted. refresh rebuilds the tree from the base-data
 * entity that the bill's "category" field points to, limited to records whose long number is
 * "root" or starts with "root.". It stores the focused node id in the page cache, so later filters
 * can recover it when the tree reports no focus. Each list load passes through the set-filter
 * listener, which narrows the bills to the focused category, or to it and its descendants. A
 * delete asks for confirmation first; the confirm callback then removes the subtree, moves the
 * affected bills to the deleted node's parent, rebuilds the tree and writes an operation log.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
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
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.common.util.LongUtil;

/**
 * 凭证模板分类-树形单据控件
 */
public class EPMDVoucherTreeBillListPlugin extends AbstractBaseListPlugin {

    // 查询元素标识
    private static final String SEARCH = "searchap";
    // 新增分类标识
    private static final String CATALOG_ADD = "catalog_add";
    // 修改分类标识
    private static final String CATALOG_MODIFY = "catalog_modify";
    // 删除分类标识
    private static final String CATALOG_DELETE = "catalog_delete";
    // 删除返回值标识
    private static final String CATALOG_DELETE_BACK = "catalog_delete_back";
    // 刷新
    private static final String REFRESH = "refresh";
    // 分类字段
    private static final String CATEGORY = "category";
    // ID
    private static final String ID = "id";
    // 编号
    private static final String NUMBER = "number";
    // 名称
    private static final String NAME = "name";
    // 长编码
    private static final String LONG_NUMBER = "longnumber";
    // 创建时间
    private static final String CREATE_TIME = "createtime";

    // 当前选中节点
    public static final String FOCUS_NODE_ID = "FocusNodeId";

    /**
     * 包含下级
     */
    private static final String IS_INCLUDE_SUB = "isincludesub";

    @Override
    public void initialize() {
        super.initialize();
        // The list control is captured here so both listeners below can use it; they are
        // registered once, when the page is initialized.
        BillList billList = (BillList) this.getControl("billlistap");
        TreeView tv = (TreeView) super.getView().getControl("treeviewap");
        tv.addTreeNodeClickListener(new TreeNodeClickListener(){
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);

                // Clearing the selection keeps rows chosen under the previous category from
                // staying selected; the refresh reloads the list, which runs the set-filter
                // listener again with the newly focused node.
                billList.clearSelection();
                billList.refresh();
            }
        });
        
        billList.addSetFilterListener(event -> {
            List<QFilter> qFilters = event.getQFilters();
            // getFocusNode falls back to the cached FOCUS_NODE_ID when the tree has no focus, so
            // the filter still follows the last focused node.
            Tuple<String,String> focusNode = getFocusNode();
            String nodeId = focusNode.item2;
            if(nodeId == null || "root".equals(nodeId)){
                // With no node or the synthetic root focused, the always-false condition 1 != 1
                // makes the list empty instead of showing every bill.
                qFilters.add(new QFilter("1","!=",1));
            }else{
                String entityName = getTreeBaseEntityId();
                // For example, with node 100 focused and include-sub off this yields category in
                // [100]; with it on, 100 plus every descendant id.
                List<Long> ids = queryAllSonOfFocusNode(entityName,nodeId);
                qFilters.add(new QFilter("category","in",ids));
            }
        });
        
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = (TreeView) super.getControl("treeviewap");
        Search search = (Search) super.getControl(SEARCH);
        // Pressing Enter in the search box searches the tree's nodes by text, not the bill list.
        search.addEnterListener(event -> new TreeSearchHelper(tree, event.getText()).search());
        // The three catalog buttons are routed to click, which dispatches on their keys.
        super.addClickListeners(new String[]{CATALOG_ADD, CATALOG_MODIFY, CATALOG_DELETE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree when the page opens; a null focus id keeps whatever node the tree
        // already has focused.
        refresh(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        // Changing the include-sub field rebuilds the tree through refresh.
        if (IS_INCLUDE_SUB.equals(property.getName())) {
            refresh(null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only Vector sources carry the catalog keys; any other click source is ignored here.
        if (!(source instanceof Vector)) {
            return;
        }
        String appPkId = AppUtils.getAppPkId(getView());
        EntityType billEntityType = this.getBillEntityType();
        String entityNum = billEntityType.getName();
        LocaleString displayName = billEntityType.getDisplayName();
        String key = ((Vector) source).getKey();
        if (CATALOG_ADD.equals(key)) {
            // Each catalog action checks its own permission item for the current user on the bill
            // entity within this app; without it a business exception naming the bill's display
            // name stops the action before any form or dialog opens.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appPkId, entityNum, "4=9VGJB5WUSL");
            if (!permission) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("无“%1$s分类”的“新增”权限，请联系管理员。", "EPMDVoucherTreeBillListPlugin_1", "epm-epml-formplugin", new Object[0]),
                            displayName.getLocaleValue()));
            }
            openCatalogPage(OperationStatus.ADDNEW);
        } else if (CATALOG_MODIFY.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appPkId, entityNum, "4=9VIG7M4KC1");
            if (!permission) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("无“%1$s分类”的“修改”权限，请联系管理员。", "EPMDVoucherTreeBillListPlugin_2", "epm-epml-formplugin", new Object[0]),
                            displayName.getLocaleValue()));
            }
            openCatalogPage(OperationStatus.EDIT);
        } else if (CATALOG_DELETE.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appPkId, entityNum, "4=9VJG=V=9S+");
            if (!permission) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("无“%1$s分类”的“删除”权限，请联系管理员。", "EPMDVoucherTreeBillListPlugin_3", "epm-epml-formplugin", new Object[0]),
                            displayName.getLocaleValue()));
            }
            TreeView tv = (TreeView) super.getView().getControl("treeviewap");
            // The focused node's text is needed for the confirmation message; no focus, or focus
            // on the synthetic root, throws before anything is asked.
            Object nodeName = Optional.ofNullable(tv.getTreeState().getFocusNode()).filter(id -> !"root".equals(id.get("id")))
                .map(map -> map.get("text"))
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择具体分类节点。", "EPMDVoucherTreeBillListPlugin_4", "epm-epml-formplugin", new Object[0])));
            // The synthetic root was excluded above; this also refuses a stored record whose long
            // number is "root".
            if (this.isRoot()) {
                throw new KDBizException(ResManager.loadKDString("根节点不能删除", "EPMDVoucherTreeBillListPlugin_5", "epm-epml-formplugin", new Object[0]));
            }
            // Nothing is deleted here: deletion runs only from confirmCallBack, once the user
            // answers the dialog.
            super.getView()
                .showConfirm(
                    String.format(ResManager.loadKDString( "被删除模板分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？", "EPMDVoucherTreeBillListPlugin_6", "epm-epml-formplugin", new Object[0]),
                        nodeName), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CATALOG_DELETE_BACK, this));
        }
    }
    
    private boolean isRoot(){
        Tuple<String,String> focusNode = getFocusNode();
        String nodeId = focusNode.item2;
        String entityName = getTreeBaseEntityId();
        // Looks up the focused record's long number; no matching record counts as not root.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, LONG_NUMBER, new QFilter[]{new QFilter(ID, "=", LongUtil.toLong(nodeId))});
        if (dynamicObject != null && "root".equals(dynamicObject.getString(LONG_NUMBER))) {
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // "refresh_back" is the close callback that openCatalogPage sets, so the tree is rebuilt
        // after the category form closes.
        if ("refresh_back".equals(actionId)) {
            refresh(null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Deletes only when both the callback id matches and the dialog result is Yes.
        if (CATALOG_DELETE_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            catalogDelete();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getOperationKey();
        // The standard refresh operation is replaced: the tree is rebuilt and the original
        // operation is cancelled.
        if(REFRESH.equals(key)){
            refresh(null);
            evt.setCancel(true);
        }
    }

    /**
     * Rebuilds the whole category tree; a null argument keeps the tree's current focus, and nodes
     * are ordered by creation time under a root named after the category entity.
     */
    public void refresh(String focusNodeId){
        TreeView tv = (TreeView) super.getView().getControl("treeviewap");
        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        String baseEntityId = this.getTreeBaseEntityId();
        DynamicTreeContext context = new DynamicTreeContext(baseEntityId);
        context.setSelectFields(String.join(",", ID, NUMBER, NAME, "parent"));
        context.setOrderby(CREATE_TIME);
        context.setFocusTreeId(focusNodeId);
        // With the "." separator this matches "root", "root.01" and "root.01.02", but not
        // "root01".
        context.setqFilters(new QFilter[]{new QFilter(LONG_NUMBER, "=", "root").or(LONG_NUMBER, "like", "root" + getLongNumberSplit() + "%")});
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
        context.setRootName(dataEntityType.getDisplayName().getLocaleValue());
        AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        treeBuilder.nodeClick();
        // Caching the focus lets getFocusNode recover it later when the tree reports no focused
        // node.
        super.getPageCache().put(FOCUS_NODE_ID, tv.getTreeState().getFocusNodeId());
    }

    /**
     * 获取树基础数据实体
     */
    private String getTreeBaseEntityId(){
        EntityType entityType = getBillEntityType();
        // The tree entity is the base-data entity behind the bill's "category" property; if that
        // property is missing or is not base data, a business exception stops the caller.
        return Optional.ofNullable(entityType.getProperty(CATEGORY)).filter(BasedataProp.class::isInstance)
            .map(BasedataProp.class::cast).map(BasedataProp::getBaseEntityId)
            .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString( "右表单据需要存在标识为%1$s的基础资料分类树。", "EPMDVoucherTreeBillListPlugin_7", "epm-epml-formplugin", new Object[0]), CATEGORY)));
    }

    /**
     * 获取单据实体
     */
    private EntityType getBillEntityType(){
        BillList billList = (BillList) super.getControl("billlistap");
        EntityType entityType = billList.getEntityType();
        return entityType;
    }

    /**
     * 打开分类页面
     */
    private void openCatalogPage(OperationStatus status){
        TreeView tv = (TreeView) super.getView().getControl("treeviewap");
        // The synthetic root and an empty id map to null, so they and an id of 0 stop here with a
        // tip instead of opening a form.
        Long focusNodeId = Optional.ofNullable(tv.getTreeState().getFocusNodeId()).filter(id -> !id.isEmpty() && !"root".equals(id))
            .map(Long::valueOf).orElseGet(() -> null);
        if(focusNodeId == null || focusNodeId == 0L){
            super.getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。", "EPMDVoucherTreeBillListPlugin_4", "epm-epml-formplugin", new Object[0]));
            return;
        }
        String entityName = getTreeBaseEntityId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The category entity's own form is opened modally.
        showParameter.setFormId(entityName);
        // 返回值处理
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        // The focused node goes in as "parent" for both add and edit; in edit it is also the
        // primary key, so the form loads the focused record itself.
        showParameter.setCustomParam("parent", focusNodeId);
        // 修改或查看
        if(status != OperationStatus.ADDNEW){
            showParameter.setPkId(focusNodeId);
        }
        super.getView().showForm(showParameter);
    }

    /**
     * 删除模板分类
     */
    private void catalogDelete(){
        String entityName = getTreeBaseEntityId();
        Tuple<String,String> focusNode = getFocusNode();
        String focusNodeId = focusNode.item2;
        // Loaded before the delete so that its number is still available for the log at the end.
        DynamicObject focusNodeObject = BusinessDataServiceHelper.loadSingle(
                        LongUtil.toLong(focusNodeId),
                        MetadataServiceHelper.getDataEntityType(entityName)
                );
        // The whole subtree is deleted, whatever the include-sub setting. Null means the focused
        // id matched no record.
        List<Long> ids = querySubtreeIds(entityName,focusNodeId);
        if(ids == null){
            return;
        }
        // 删除模板分类
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(ID, "in", ids)});

        // 被删除的模板分类下的模板,移到其直接上级模板分类上
        EntityType entityType = getBillEntityType();
        // Loads only the category field of every bill whose category is in the deleted set.
        String billEntityName = entityType.getName();
        DynamicObject[] billObjects = BusinessDataServiceHelper.load(billEntityName,"category",
            new QFBuilder(CATEGORY, "in", ids).toArray());
        // item1 is the focused node's parent id, so bills from deeper descendants also land on
        // that parent; for example, deleting 100 (parent 10, child 101) moves bills in 100 and 101
        // to 10.
        long pId = LongUtil.toLong((String)focusNode.item1);
        for (DynamicObject billObject : billObjects){
            billObject.set("category",pId);
        }
        // Bills are saved after the categories are deleted, so they point at the surviving parent.
        SaveServiceHelper.save(billObjects);
        // 刷新页面
        refresh(null);
        // The log entry records the deleted node by the number read before deletion.
        OperationLogUtil.writeLog(AppUtils.getAppPkId(getView()), entityName,
                new OperationTypeInfo("deletecategory",
                        new MultiLangEnumBridge("删除分类", "EPMDVoucherTreeBillListPlugin_8",
                                "epm-epml-formplugin"
                        )), OperationMsgUtil.getDeleteSucWithNumber(focusNodeObject.getString(NUMBER)));
    }

    /**
     * 获取选中节点，父节点 id、节点 id
     * 节点失焦默认为最后一次焦点
     */
    private Tuple<String,String> getFocusNode(){
        TreeView tv = (TreeView) super.getView().getControl("treeviewap");
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if(focusNode == null || focusNode.isEmpty()){
            // When the tree has lost focus, the parent id is null and the node id comes from the
            // cached FOCUS_NODE_ID.
            return new Tuple(null,super.getPageCache().get(FOCUS_NODE_ID));
        }
        return new Tuple((String) focusNode.get("parentid"),(String)focusNode.get("id"));
    }

    /**
     * 查询选中节点下的所有节点
     */
    private List<Long> queryAllSonOfFocusNode(String entityName,String focusNodeId){
        // 包含下级状态
        Boolean isIncludeSub = (Boolean) this.getModel().getValue(IS_INCLUDE_SUB);
        // Only an explicit false limits the result to the single node; a null field value falls
        // through to the whole subtree.
        if(Boolean.FALSE.equals(isIncludeSub)){
            return Lists.newArrayList(LongUtil.toLong(focusNodeId));
        }
        return querySubtreeIds(entityName, focusNodeId);
    }

    /**
     * Queries the focused node and every node below it, whatever the include-sub setting.
     */
    private List<Long> querySubtreeIds(String entityName, String focusNodeId){
        Long id = Long.valueOf(focusNodeId);
        // The first query reads the long numbers of the focused node and of its direct children.
        QFBuilder qfBuilder = (new QFBuilder(ID, "=", id)).or("parent", "=", id);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, String.join(",", LONG_NUMBER, "parent"), qfBuilder.toArray());
        List<QFilter> filters = (List<QFilter>)query.stream().map(dynamicObject -> {
            String longNumber = dynamicObject.getString(LONG_NUMBER);
            // Each long number becomes "equals it or starts with it plus the separator"; the
            // children's prefixes fall inside the node's own, so together they match the node's
            // whole subtree, e.g. "root.01" matches "root.01" and "root.01.02.03".
            return (new QFilter(LONG_NUMBER, "=", longNumber)).or(LONG_NUMBER, "like", longNumber + getLongNumberSplit() + "%");
        }).collect(Collectors.toList());
        if(filters.isEmpty()){
            // Null means the first query found neither the node nor any child; catalogDelete stops
            // on null.
            return null;
        }
        // The remaining filters are ORed onto the first one, giving a single filter for the second
        // query.
        QFilter firstQF = filters.remove(0);
        for(QFilter filter : filters){
            firstQF.or(filter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, ID, new QFilter[]{firstQF});
        // Returns the id of every matching record, the focused node included.
        return dynamicObjects.stream().map(item -> item.getLong(ID)).collect(Collectors.toList());
    }

    /**
     * The separator between long-number segments, shared by refresh and querySubtreeIds so both
     * build the same prefixes.
     */
    private String getLongNumberSplit() {
        return ".";
    }

}
