/*
 * Drives the account organization list: it opens the organization detail form, runs data
 * collection, and keeps parent leaf flags in step after deletes. A click on an organization number
 * or the new button opens the detail form in a modal window, and closing that form refreshes the
 * list. For a delete, beforeDoOperation stores each selected row's parent id in deleteParentIds.
 * afterDoOperation then reads that map, so the two steps must run in that order. The collection
 * buttons open a collection form whose close callback writes an operation log entry and refreshes
 * the list. Unless the custom show parameter asks for it, the root organization is filtered out of
 * the list.
 */
package kd.epm.epdm.formplugin.accountorg;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.constant.EPMLAccountOrgConstant;
import kd.epm.epdm.common.enums.OperationTypeEnum;

public class AccountOrgListPlugin extends AbstractBaseListPlugin {

    /**
     * Custom show parameter key read in setFilter; only a case-insensitive "true" keeps the root
     * organization in the list.
     */
    public static final String SHOWROOT = "showroot";
    private static final String BTN_COLLECTION_PRESET = "btn_collection_preset";
    private static final String BTN_COLLECTION = "btn_collection";

    private static final String BTN_NEW = "btn_new";

    private static final String REFRESH = "refresh";

    private static final String DELETE = "delete";


    /**
     * One operation type shared by every log entry written in collectionPageBack, whether or not a
     * collection button was preset.
     */
    private static final OperationTypeInfo opType = new OperationTypeInfo(
            OperationTypeEnum.COLLECT_ACCOUNTORG.getOpKey(),
            OperationTypeEnum.COLLECT_ACCOUNTORG.getName());

    //按行删除时，用来得到被删除组织对应的父节点id
    private Map<Long,Long> deleteParentIds;

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the number column opens the detail form; cancelling the event stops the platform's
        // default hyperlink handling after the modal is shown.
        if ("number".equals(args.getFieldName())) {
            //点击组织编码，打开详情界面
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            // The key is reused as the close callback id so that closedCallBack refreshes the list
            // when the detail form closes.
            showBaseInfo(event.getCurrentRow().getPrimaryKeyValue(), BTN_NEW);
            args.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case BTN_NEW:
                // A null primary key makes showBaseInfo open the form in add-new mode, with the
                // focused tree node as the parent.
                showBaseInfo(null, operateKey);
                break;
            case DELETE:
                // The parents must be read while the selected rows still exist; afterDoOperation
                // uses this map to find the parents to update.
                deleteParentIds = AccountOrgHelper.get().getIdParentIds(this.getBillList().getEntityId(),this.getSelectedIds());
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            case BTN_COLLECTION_PRESET:
            case BTN_COLLECTION:
                showCollectionPage(operateKey);
                break;
            case DELETE:
                //设置被删除组织父节点是否为子节点；如果父节点没有子级了，设置为叶子组织
                Set<Long> succParentIds = this.deleteParentIds.entrySet().stream().filter(e -> eventArgs.getOperationResult().getSuccessPkIds().contains(e.getKey())).map(e-> e.getValue()).collect(Collectors.toSet());
                // Only parents of rows that were really deleted are passed on; for example, with
                // rows 5 and 6 under parents 1 and 2, if only 5 succeeds only parent 1 is checked,
                // and the set removes repeat parents.
                AccountOrgHelper.get().updateParentIsLeafByDelete(this.getBillList().getEntityId(),succParentIds);
                this.getView().invokeOperation(REFRESH);
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id is the operate key given as the close callback id by showBaseInfo or
        // showCollectionPage.
        String actionId = event.getActionId();
        switch (actionId) {
            case BTN_NEW:
                this.getView().invokeOperation(REFRESH);
                break;
            case BTN_COLLECTION_PRESET:
            case BTN_COLLECTION:
                // The return data can be null if the form closes without a result;
                // collectionPageBack then returns without refreshing.
                collectionPageBack(actionId, event.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        String showroot = (String) this.getView().getFormShowParameter().getCustomParam(SHOWROOT);
        boolean b = Boolean.TRUE.toString().equalsIgnoreCase(showroot);
        // Any value other than "true", including a missing parameter, adds the filter that hides
        // the root id.
        if(!b){
            event.getQFilters().add(new QFilter("id","!=", EPMLAccountOrgConstant.ROOT_ID));
        }
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // In the F7 selection list form the number column is plain text, so no detail form link is
        // offered there.
        if("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())){
            args.getListColumn("number").setHyperlink(false);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection data = evt.getPageData();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Maps stored base currency values to their display text so each row can be replaced
        // before the page data is packaged.
        Map<String,String> currencyShowInfo = AccountOrgHelper.get().getPresetShowInfo((BasedataEntityType) this.getBillList().getEntityType(),data,"basecurrency");
        for(DynamicObject row:data){
            // A row keeps its raw value if the map or its currency is empty; a value missing from
            // the map is set to null, because Map.get returns null.
            if(MapUtils.isNotEmpty(currencyShowInfo) && StringUtils.isNotEmpty(row.getString("basecurrency"))){
                row.set("basecurrency",currencyShowInfo.get(row.get("basecurrency")));
            }
        }
    }


    private void showCollectionPage(String operateKey) {
        Map<String, Object> param = new HashMap<>(1);
        if (BTN_COLLECTION_PRESET.equals(operateKey)) {
            // The preset button opens the fixed preset task with its task switch turned off; the
            // other button instead passes both account organization target types.
            param.put("id", EPMLAccountOrgConstant.PRESET_ETLTASK_ID);
            param.put("collectiontask_enable", Boolean.FALSE.toString());
        } else {
            param.put("tartype", Lists.newArrayList(DataModelPresetEnum.T_EPML_ACCOUNTORG.getId(), DataModelPresetEnum.T_EPML_ACCOUNTORG_L.getId()));
        }
        // The operate key becomes the callback id that closedCallBack uses to route the result
        // back here.
        FormOpener.showForm(this,"epdm_vouchercollection",OperationTypeEnum.COLLECT_ACCOUNTORG.getNameString(),param,operateKey);
    }

    private void collectionPageBack(String operateKey, Object returnData) {
        if (null == returnData) {
            return;
        }
        // Assumes the return data is a Map whose id entry is a Long.
        Long etlTaskId = (Long) ((Map) returnData).get("id");
        MultiLangEnumBridge resultMsg = EPDMETLTaskHelper.collectionPageBack(this.getView(), returnData, null);
        OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), opType, resultMsg);
        // For the preset task a second run is made by putting the L task id into the same map,
        // which writes a second log entry.
        if (BTN_COLLECTION_PRESET.equals(operateKey) && EPMLAccountOrgConstant.PRESET_ETLTASK_ID.equals(etlTaskId)) {
            ((Map) returnData).put("id", EPMLAccountOrgConstant.PRESET_ETLTASK_L_ID);
            resultMsg = EPDMETLTaskHelper.collectionPageBack(this.getView(), returnData, null);
            OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), opType, resultMsg);
        }
        // Refreshes after one or two runs so the list shows the collected organizations.
        this.getView().invokeOperation(REFRESH);
    }

    /**
     * 打开组织详情页面
     */
    private void showBaseInfo(Object pkId, String actionId) {
        BillShowParameter showParameter = new BillShowParameter();
        if (null != pkId) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            // The parent passed to the form is item2 of the focus tuple: the focused node id, or
            // else the id cached under FocusNodeId.
            showParameter.setCustomParam("parent", getTreeFocusNode().item2);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(this.getBillList().getEntityId());
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);
    }

    // 得到树的焦点节点，没有焦点节点时取cache中的节点
    private Tuple<String, String> getTreeFocusNode() {
        // The page cache value is the fallback when the tree has no focus node; its parent id is
        // then null.
        TreeView tv = this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode != null && !focusNode.isEmpty()) {
            return new Tuple<>((String) focusNode.get("parentid"), (String) focusNode.get("id"));
        }
        return new Tuple<>(null, this.getPageCache().get("FocusNodeId"));
    }
}
