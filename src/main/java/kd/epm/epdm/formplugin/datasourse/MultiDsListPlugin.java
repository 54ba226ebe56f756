/*
 * Adds three business-model text columns to a multi-dimensional data source list and fills them
 * row by row from information fetched once per page. The before-package listener puts each page's
 * results into a map shared with the package-data listener, which only reads it. The platform runs
 * the before-package step before the per-row step, so every row finds its page's entries already
 * loaded. The "add_new" operation and clicks on the "number" hyperlink both open forms with
 * ADD_NEW_CALLBACK as the close action id, so closedCallBack refreshes the list after either form
 * closes.
 */
package kd.epm.epdm.formplugin.datasourse;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datasourse.MultiDsHelper;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;

/**
 * 多维数据源列表，支持直接新增多维数据源
 */
public class MultiDsListPlugin extends AbstractBaseListPlugin {

    /**
     * Close-callback action id shared by the add form and the edit form, so closing either one
     * triggers the list refresh.
     */
    private static final String ADD_NEW_CALLBACK = "add_new_callback";
    private static final String BILL_LIST = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList bill = this.getView().getControl(BILL_LIST);
        // Created once per initialize and captured by the listeners below; putAll adds each page's
        // entries, so entries from earlier pages stay in the map.
        Map<String, Tuple<String, String, String>> bizModelMap = new HashMap<>(16);//业务模型信息缓存

        MultiDsHelper multiDsHelper = MultiDsHelper.get();

        //动态添加业务模型相关字段
        bill.addCreateListColumnsListener(columnsArgs -> {
            List<IListColumn> listColumns = columnsArgs.getListColumns();

            // Fixed indexes 7, 8 and 9 place the three columns next to each other after the first
            // seven columns; List.add with an index throws IndexOutOfBoundsException if fewer than
            // seven columns exist.
            listColumns.add(7, BillListUtil.createDynamicTextListColumn("bizmodelname", ResManager.loadKDString("多维模型名称", "MultiDsListPlugin_2", "epm-epml-formplugin", new Object[0])));
            listColumns.add(8, BillListUtil.createDynamicTextListColumn("domainnum", ResManager.loadKDString("业务模型编码", "MultiDsListPlugin_3", "epm-epml-formplugin", new Object[0])));
            listColumns.add(9, BillListUtil.createDynamicTextListColumn("domainname", ResManager.loadKDString("业务模型名称", "MultiDsListPlugin_4", "epm-epml-formplugin", new Object[0])));

        });
        //批量获取当前页的业务模型信息
        bill.addBeforePackageDataListener(beforePackageDataEvent -> {
            // One batch lookup per page, so formatting each row is a map lookup instead of a
            // query.
            DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
            //值为p1-多维模型名称，p2-业务模型编码，p3-业务模型名称
            bizModelMap.putAll(multiDsHelper.getBizModelInfo(pageData));
        });

        //逐行填充业务模型信息
        bill.addPackageDataListener(e -> {
            DynamicObject rowData = e.getRowData();

            Long bizModelId = rowData.getLong("bizmodelid");
            String app = rowData.getString("app");
            // The key is built by getBizModelInfoKey from app and model id, the same way the
            // helper keys its results; with no entry, the three columns keep their default value.
            Tuple<String, String, String> bizModel = bizModelMap.get(multiDsHelper.getBizModelInfoKey(app, bizModelId));

            if (null != bizModel) {
                // The listener runs once per cell, and the source is the column being formatted,
                // so each call sets at most one of the three values.
                AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
                if ("bizmodelname".equals(column.getFieldKey())) {
                    e.setFormatValue(bizModel.p1);
                } else if ("domainnum".equals(column.getFieldKey())) {
                    e.setFormatValue(bizModel.p2);
                } else if ("domainname".equals(column.getFieldKey())) {
                    e.setFormatValue(bizModel.p3);
                }
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Opens the add form for a new multi-dimensional data source, with the refresh callback.
        if ("add_new".equals(operateKey)) {
            Map<String, Object> params = new HashMap<>(8);
            TreeView treeView = this.getView().getControl("treeviewap");
            // Passes the focused tree node id to the new form when the tree control exists;
            // otherwise the parameter map stays empty.
            if (treeView != null) {
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                params.put("focusNodeId", focusNodeId);
            }
            FormOpener.showForm(this, EpdmDsMultiEnum.id.ID(), ResManager.loadKDString("新增多维数据源", "MultiDsListPlugin_1", "epm-epml-formplugin", new Object[0]), params, ADD_NEW_CALLBACK);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the shared action id triggers a refresh; other callbacks are ignored.
        if (ADD_NEW_CALLBACK.equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs a) {
        // Cancels the default hyperlink handling for every field; only "number" then opens the
        // record in edit status.
        a.setCancel(true);
        String fieldName = a.getFieldName();
        if ("number".equals(fieldName)) {
            showBaseInfo(this.getFocusRowPkId(), ADD_NEW_CALLBACK, OperationStatus.EDIT);
        }
    }

    /**
     * Opens the list's own entity form modally for the given primary key and status, and routes
     * its close back to this plugin under actionId.
     */
    private void showBaseInfo(Object pkId, String actionId,
                              OperationStatus operationStatus) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setStatus(operationStatus);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(this.getBillList().getEntityId());
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);
    }

}
