/*
 * Drives the list of member mappings shown beside a category tree. A mapping is added only when
 * the focused tree node has a parent, and clicking a row's number opens that row's existing
 * mapping. Both paths go through openMappingPage, which fills the type and category parameters and
 * opens "epdm_dimembermapping" in a new main tab, in add or edit status. The list refreshes after
 * a delete and when a form closes with action id "new". When the page is shown as "bos_listf7",
 * every list column loses its hyperlink.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;

/**
 * 某个维度的成员映射列表页
 *
 */
public class DIMemberMapListPlugin extends AbstractBaseListPlugin {
    /**
     * 新增按钮
     */
    private static final String BTN_NEW = "new";
    private static final String REFRESH = "refresh";
    private static final String DELETE = "delete";

    @Override
    public void initialize() {
        super.initialize();
        // The form id is read once, outside the listener, so the lambda only captures the
        // resulting flag whenever columns are created.
        String formId = getView().getFormShowParameter().getFormId();
        boolean islistf7 = "bos_listf7".equals(formId);
        getBillList().addCreateListColumnsListener(columnsArgs -> columnsArgs.getListColumns().forEach(e -> {
            if (islistf7) {
                e.setHyperlink(false);
            }
        }));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case BTN_NEW:
                // With no focused node getFocusNode returns an empty map, so "parentid" is read as
                // null; a root node has no parent either, so both cases fall into the tip below.
                long parentid = IDUtils.toLong(getFocusNode().get("parentid")); // 当前树节点的父节点ID
                if (IDUtils.isNull(parentid)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个分类进行新增。", "DIMemberMapListPlugin_1",
                        "epm-epml-formplugin", new Object[]{}));
                    return;
                }
                openMappingPage(null);
                break;
            case DELETE:
                // The delete operation does not redraw the list by itself here, so refresh is
                // invoked to drop the removed rows.
                getView().invokeOperation(REFRESH);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, so the mapping page opens in edit
            // status instead.
            args.setCancel(true);
            openMappingPage(getFocusRowPkId());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case BTN_NEW:
                getView().invokeOperation(REFRESH);
                break;
            default:
                break;
        }
    }

    /**
     * 打开成员映射设置页
     *
     * @param id 成员映射ID（当前行的主建ID）
     */
    private void openMappingPage(Object id) {
        // A null id means a new mapping, so the page opens in ADDNEW status; any id opens it in
        // EDIT status.
        OperationStatus status = Objects.isNull(id) ? OperationStatus.ADDNEW : OperationStatus.EDIT;
        Map<String, Object> params = new HashMap<>(2);
        long categoryId;
        String type;
        if (!Objects.isNull(id)) {
            params.put("id", id);
            // For an existing mapping, category and type come from the stored record rather than
            // the tree, so editing works whichever node is focused.
            DynamicObject memberMap = DIMemberMapHelper.get().getMemberMap(IDUtils.toLong(id));
            categoryId = memberMap.getLong("category.id"); // 所属分类（二级分类）
            type = memberMap.getString("category.type");   // 获取一级分类
        } else {
            // For a new mapping, the focused node becomes the category, and its first-level type
            // is looked up from that id.
            categoryId = IDUtils.toLong(getFocusNode().get("id")); // 当前树节点id（二级节点id）
            type = DIMemberMapHelper.get().getMemberMapType(categoryId);  // 获取一级分类
        }
        params.put("type", type);
        params.put("category", categoryId);
        FormShowParameter formShowParameter = FormOpener.buildShowForm(this,
            "epdm_dimembermapping",
            "",
            params, "new", true, ShowType.MainNewTabPage, null);
        // The status is set on the built parameter so the target page knows whether to create or
        // load the record passed as "id".
        formShowParameter.setStatus(status);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取树焦点节点
     *
     * @return 树焦点节点
     */
    private Map<String, Object> getFocusNode() {
        TreeView treeView = (TreeView)getView().getControl("treeviewap");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // An empty map instead of null lets callers call get without a null check.
        return null != focusNode ? focusNode : Collections.emptyMap();
    }
}
