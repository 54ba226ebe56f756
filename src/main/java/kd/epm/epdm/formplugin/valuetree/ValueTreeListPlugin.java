/*
 * Runs the value-tree list next to a category tree. Add-new opens a dialog preset with the focused
 * category. When that dialog returns an id, the list refreshes and the tree editor opens for the
 * new record. Deploy and cancel load the selected records, set their status and save. Enable and
 * disable only refresh. Clicking a number link opens the editor form emr_value_tree, with the
 * record's fields passed as parameters.
 */
package kd.epm.epdm.formplugin.valuetree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.valuetree.enums.ValueTreeStatusEnum;

public class ValueTreeListPlugin extends AbstractBaseListPlugin {

    /**
     * ADD_NEW is both an operation key and the dialog's action id, which is how closedCallBack
     * recognises the add-new dialog.
     */
    private static final String ADD_NEW = "addnew";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String DEPLOY = "deploy";
    private static final String CANCEL = "cancel";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(ADD_NEW.equals(operateKey)){
            openAddNewForm();
        }else if(DEPLOY.equals(operateKey)){
            // qrySelectedValueTree throws when nothing loads, so the refresh below is then
            // skipped.
            deploy(qrySelectedValueTree());
            getView().invokeOperation("refresh");
        }else if (CANCEL.equals(operateKey)){
            cancel(qrySelectedValueTree());
            getView().invokeOperation("refresh");
        }else if(ENABLE.equals(operateKey) || DISABLE.equals(operateKey)){
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if("number".equals(args.getFieldName())){
            // Cancels the default hyperlink handling and opens the tree editor instead.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Long pkValue = D.l(billList.getFocusRowPkId());
            openDetailForm(pkValue);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if(ADD_NEW.equals(actionId)){
            getView().invokeOperation("refresh");
            // returnData is null when the dialog was closed without btnok, so only the refresh
            // happens.
            if(null != returnData){
                Map<String, Object> returnMap = (Map<String, Object>)returnData;
                openDetailForm(D.l(returnMap.get("id")));
            }
        }
    }

    private void openAddNewForm(){
        Map<String, Object> params = new HashMap<>(8);
        params.put("category", getCategoryId());
        FormOpener.showForm(this, "epdm_valuetree_addnew",
                ResManager.loadKDString("新增价值树方案", "ValueTreeListPlugin_1",
                        "epm-epml-formplugin"), params, ADD_NEW);
    }

    private void openDetailForm(Long id){
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject valueTree = QueryServiceHelper.queryOne("epdm_valuetree", "number,name,category.name,detail", new QFilter[]{filter});
        // A record that no longer exists opens nothing and shows no message.
        if(valueTree == null){
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("id", id);
        params.put("label_number", valueTree.getString("number"));
        params.put("label_value_tree_name", valueTree.getString("name"));
        params.put("label_category_name", valueTree.getString("category.name"));
        params.put("data_value_tree", valueTree.getString("detail"));
        try{
            FormOpener.showForm(this, "emr_value_tree",
                    ResManager.loadKDString("价值树编辑", "ValueTreeListPlugin_2",
                            "epm-epml-formplugin"), params, null, ShowType.MainNewTabPage);
        }catch (Exception e){
            getView().showErrorNotification(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Any exception, such as a missing tree control, no focused node or a non-numeric id, yields
     * category 0.
     */
    private Long getCategoryId(){
        try{
            TreeView treeViewap = getView().getControl("treeviewap");
            String focusNodeId = treeViewap.getTreeState().getFocusNodeId();
            return D.l(focusNodeId);
        }catch(Exception e){
            return 0L;
        }
    }

    /**
     * 发布
     */
    public void deploy(DynamicObject[] valueTrees){
        // Sets VALUETREE_STATUS_2 on every selected record, whatever its current status, and saves
        // them all in one call.
        for(DynamicObject valueTree : valueTrees){
            valueTree.set("status", ValueTreeStatusEnum.VALUETREE_STATUS_2.getCode());
        }
        SaveServiceHelper.save(valueTrees);
        getView().showSuccessNotification(ResManager.loadKDString("发布成功", "ValueTreeListPlugin_6", "epm-epml-formplugin"));
    }

    /**
     * 撤销
     */
    public void cancel(DynamicObject[] valueTrees){
        // Sets each selected record back to VALUETREE_STATUS_1, the status that new records get in
        // ValueTreeAddNewPlugin.
        for(DynamicObject valueTree : valueTrees){
            valueTree.set("status", ValueTreeStatusEnum.VALUETREE_STATUS_1.getCode());
        }
        SaveServiceHelper.save(valueTrees);
        getView().showSuccessNotification(ResManager.loadKDString("撤销成功", "ValueTreeListPlugin_7", "epm-epml-formplugin"));
    }

    private DynamicObject[] qrySelectedValueTree(){
        Object[] ids = getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] valueTrees = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("epdm_valuetree"));
        // Throws when none of the selected keys load, which stops the caller before any save or
        // refresh.
        if(valueTrees == null || valueTrees.length == 0){
            throw new KDBizException(ResManager.loadKDString("所选数据可能已被删除，请重新选择。",
                    "ValueTreeListPlugin_3", "epm-epml-formplugin"));
        }
        return valueTrees;
    }
}
