/*
 * Handles the list of period outlines shown under a tree of period types. New and delete are
 * refused while the focused tree node has no parentid. Delete is also checked by
 * PeriodOpValidateHelper against the selected rows. The two collection operations open the
 * epdm_vouchercollection form with the operation key as the callback action id, and closedCallBack
 * uses that id to refresh the list once the form returns data.
 */
package kd.epm.epdm.formplugin.period;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.period.PeriodOpValidateHelper;
import kd.epm.epdm.common.enums.OperationTypeEnum;

public class PeriodOutlineListPlugin extends AbstractBaseListPlugin {
    private static final String BTN_COLLECTION_PRESET = "btn_collection_preset";
    private static final String BTN_COLLECTION = "btn_collection";
    private static final String REFRESH = "refresh";
    private static final String NEW = "new";

    private static final String DELETE = "delete";
    private static final OperationTypeInfo opType = new OperationTypeInfo(OperationTypeEnum.COLLECT_PERIOD.getOpKey(), OperationTypeEnum.COLLECT_PERIOD.getName());



    @Override
    public void initialize() {
        super.initialize();
        //会计期间 不需要包含下级 隐藏
        getView().setVisible(Boolean.FALSE, "iscontainlower");

    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey){
            case NEW:
                // New is cancelled at the operation stage when the root node is focused;
                // isRootCatalog has already shown the tip asking for a period type.
                if(isRootCatalog()){
                    args.setCancel(true);
                }
                break;
            case DELETE:
                // Delete is checked twice: beforeItemClick stops it on the root node, and here the
                // helper validates the selected primary keys.
                if (!beforeDeleteValidate()) {
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey){
            case BTN_COLLECTION_PRESET:
            case BTN_COLLECTION:
                // This runs after the operation, so the collection form opens only when the
                // operation was not cancelled.
                showCollectionPage(operateKey);
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        switch (actionId) {
            case BTN_COLLECTION_PRESET:
            case BTN_COLLECTION:
                // Any non-null return from the collection form refreshes the list; closing it
                // without data leaves the list as it is.
                collectionPageBack(event.getReturnData());
                break;
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection data = evt.getPageData();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        switch (operateKey){
            case DELETE:
                if(isRootCatalog()){
                    evt.setCancel(true);
                }
                break;
        }
    }

    private void showCollectionPage(String operateKey) {
        Map<String, Object> param = new HashMap<>(1);
        // The preset button passes collectiontask_enable as the string "false"; the plain
        // collection button sends an empty map.
        if(BTN_COLLECTION_PRESET.equals(operateKey)){
            param.put("collectiontask_enable", Boolean.FALSE.toString());
        }
        // The operation key doubles as the callback action id that closedCallBack switches on.
        FormOpener.showForm(this, "epdm_vouchercollection",
                OperationTypeEnum.COLLECT_PERIOD.getNameString(), param, operateKey);
    }

    private void collectionPageBack(Object returnData) {
        if(null == returnData){
            return;
        }
        getView().invokeOperation(REFRESH);
    }


    private boolean isRootCatalog() {
        TreeView tv = getView().getControl("treeview");
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        // The root is detected by an empty parentid on the focused node. A true result means the
        // tip has already been shown, so callers only cancel.
        if (StringUtils.isEmpty((String)focusNode.get("parentid"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择会计期间类型。", "PeriodOutlineListPlugin_1", "epm-epml-formplugin", new Object[0]));
            return true;
        }
        return false;
    }


    private boolean beforeDeleteValidate() {
        Optional<String> result = PeriodOpValidateHelper.get().beforeDeleteOpValidate(getSelectedRows().getPrimaryKeyValues());
        if (result.isPresent()) {
            getView().showTipNotification(result.get());
        }
        // Returns true only when the helper produced no message; otherwise the message is shown as
        // a tip and false cancels the delete.
        return !result.isPresent();
    }



}
