/*
 * A dialog that creates or edits one epdm_valuetree record. A custom "id" parameter selects edit
 * mode: stored fields are loaded, the number is locked and save updates that record. Without it,
 * save creates a new record. On btnok, beforeDoOperation validates the number rule and uniqueness
 * and cancels on failure. afterDoOperation then saves, returns the id to the parent and closes.
 */
package kd.epm.epdm.formplugin.valuetree;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epdm.business.valuetree.enums.ValueTreeStatusEnum;

public class ValueTreeAddNewPlugin extends AbstractBasePlugIn {
    /**
     * Used both as the query select list and as the model keys copied into the form, so each entry
     * needs a model field of the same name.
     */
    private String selFields = "number,name,category,strategy,describe";

    @Override
    public void beforeBindData(EventObject e) {
        Object id = getCustomParamId();
        if(null != id){
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject update = QueryServiceHelper.queryOne("epdm_valuetree", selFields, new QFilter[]{filter});
            if(null != update){
                String[] cols = selFields.split(",");
                for(String col : cols){
                    getModel().setValue(col, update.get(col));
                }
            }
            // The number is locked in edit mode even if no record was found for the id.
            getView().setEnable(false, "number");
        }
        // Applied after the loaded values, so a category parameter overrides the stored category.
        Object category = getCustomParamCategory();
        if(null != category){
            getModel().setValue("category", category);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if("btnok".equals(operateKey)){
            // The uniqueness check runs only when the number-rule check passes, because of
            // short-circuit evaluation.
            if(!NumberRuleUtils.checkNumber(getView()) || checkRepeat(D.s(getModel().getValue("number")))){
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        Long id;
        if("btnok".equals(operateKey)){
            // Runs only if beforeDoOperation did not cancel the operation.
            id =save();
            Map<String, Object> returnData = new HashMap<>(8);
            returnData.put("id", id);
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * The edit branch copies only name, category, strategy and describe, leaving number, status
     * and creator unchanged. The new branch also sets number, status VALUETREE_STATUS_1 and the
     * current user as creator.
     */
    public Long save(){
        if(null != getCustomParamId()){
            Long id = D.l(getCustomParamId());
            DynamicObject valueTree = BusinessDataServiceHelper.loadSingle(id, "epdm_valuetree");
            valueTree.set("name", getModel().getValue("name"));
            valueTree.set("category", getModel().getValue("category"));
            valueTree.set("strategy", getModel().getValue("strategy"));
            valueTree.set("describe", getModel().getValue("describe"));
            SaveServiceHelper.save(new DynamicObject[]{valueTree});
            return id;
        }else{
            DynamicObject valueTree = BusinessDataServiceHelper.newDynamicObject("epdm_valuetree");
            valueTree.set("number", getModel().getValue("number"));
            valueTree.set("name", getModel().getValue("name"));
            valueTree.set("category", getModel().getValue("category"));
            valueTree.set("strategy", getModel().getValue("strategy"));
            valueTree.set("describe", getModel().getValue("describe"));
            valueTree.set("status", ValueTreeStatusEnum.VALUETREE_STATUS_1.getCode());
            valueTree.set("creator", RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[]{valueTree});
            // The id is read from the object after it has been saved.
            return valueTree.getLong("id");
        }
    }

    /**
     * In edit mode this always returns false, since the number field is locked. Otherwise it shows
     * a tip and returns true when the number already exists.
     */
    public boolean checkRepeat(String number){
        if(null != getCustomParamId()){
            return false;
        }
        QFilter qFilter = new QFilter("number", "=", number);
        if(QueryServiceHelper.exists("epdm_valuetree", new QFilter[]{qFilter})){
            getView().showTipNotification(String.format(ResManager.loadKDString("编码%1$s已存在。",
                    "ValueTreeAddNewPlugin_1", "epm-epml-formplugin"), number));
            return true;
        }
        return false;
    }

    public Object getCustomParamId(){
        return getView().getFormShowParameter().getCustomParam("id");
    }

    public Object getCustomParamCategory(){
        return getView().getFormShowParameter().getCustomParam("category");
    }
}
