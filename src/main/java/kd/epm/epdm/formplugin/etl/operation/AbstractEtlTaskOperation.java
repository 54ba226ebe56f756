/*
 * Base for ETL task operations, run as a template. execute calls beforeAction, action and
 * afterAction in order, then afterExecute reports the outcome on the form view. Subclasses
 * override the hooks and record outcomes in the shared OperationResult: objects added to its
 * updated list are saved in afterAction, and its message decides which notification afterExecute
 * shows. A business exception becomes a failed result; any other exception escapes and skips
 * afterExecute. The scheduler entry point and the close callback do nothing here.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.business.etl.IscxService;

public class AbstractEtlTaskOperation extends AbstractTask implements ICloseCallBack {

    /**
     * There is one result per instance, shared by all the hooks; setResult replaces it, for
     * example with a result sent back from a background job.
     */
    private OperationResult result = new OperationResult();
    protected IscxService iscxService = new IscxService();

    public void execute(OperationAgs operationAgs) {
        try {
            beforeAction(operationAgs);
            action(operationAgs);
            afterAction(operationAgs);
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                getResult().setMessage(e.getMessage());
                getResult().setSuccess(false);
            } else {
                throw e;
            }
        }
        afterExecute();
    }
    
    protected void beforeAction(OperationAgs operationAgs) {

    }

    protected void action(OperationAgs operationAgs) {

    }

    protected void afterAction(OperationAgs operationAgs) {
        // Saving and the success message happen only when the result is still successful and at
        // least one object was updated; otherwise any earlier message stays.
        if (result.isSuccess()) {
            List<DynamicObject> updatedObjs = result.getUpdatedObjs();
            if (CollectionUtils.isNotEmpty(updatedObjs)) {
                SaveServiceHelper.save(updatedObjs.toArray(new DynamicObject[1]));
                result.setMessage(getSuccMessage());
            }
        }
        // The view is attached even on failure, so afterExecute can show the error.
        result.setFormView(operationAgs.getFormView());
    }

    protected  void afterExecute(){
        if(result != null){
            String message = result.getMessage();
            IFormView formView = result.getFormView();
            // Nothing is shown unless both a view and a message exist; a successful run on a list
            // view also refreshes the list.
            if(formView != null && message != null){
                if(result.isSuccess()){
                    formView.showSuccessNotification(message);
                    if(formView instanceof ListView){
                        ListView listView = (ListView)formView;
                        listView.refresh();
                    }
                } else{
                    formView.showErrorNotification(message);
                }
            }

        }
    }

    protected String getOperationName(){
        return "";
    }

    protected String getSuccMessage(){

        // Puts the operation name into the localized success text; subclasses supply the name
        // through getOperationName.
        return ResManager.loadKDString("%s成功。","AbstractEtlTaskOperation_1","epm-epml-formplugin",new Object[]{getOperationName()});
    }

    public OperationResult getResult() {
        return result;
    }

    protected void setResult(OperationResult result) {
        this.result = result;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }
}
