/*
 * Moves an ETL task operation into a background job. On the page, execute serializes the arguments
 * to Base64 and opens a real-time job form that runs this same class, passing the page id and a
 * close callback named after the class. In the job, the scheduler entry point restores the
 * arguments and the view, runs beforeAction, action and afterAction, and feeds the serialized
 * result back as job data. When the job form closes, closedCallBack unpacks that result, attaches
 * the current view and calls afterExecute, so notifications appear only on the page side.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 异步执行的任务基类
 * */
public class AsyncEtlTaskOperation extends AbstractEtlTaskOperation {

    @Override
    public void execute(OperationAgs operationAgs) {
        // No hook runs locally. The job cannot be stopped or sent to the background, and its title
        // is the operation name.
        IFormView formView = operationAgs.getFormView();
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false).setShowClose(true).setCanBackground(false)
                .setJobTitle(getOperationName())
                .setTaskClassName(getClass().getName())
                .addCustomParams("pageId",formView.getPageId())
                .addCustomParams("operationAgs",SerializationUtils.serializeToBase64(operationAgs))
                .showForm(formView,new CloseCallBack(getClass().getName(),"EtlTaskOperation"));
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Runs inside the job; a missing or unreadable argument string fails with a business
        // exception.
        OperationAgs operationAgs = getOperationAgs(map);
        if(operationAgs != null) {
            try {
                beforeAction(operationAgs);
                action(operationAgs);
                afterAction(operationAgs);
            } catch (Exception e) {
                // As in the base execute, business exceptions become a failed result while others
                // propagate; showing the outcome is left to closedCallBack on the page.
                if (e instanceof KDBizException) {
                    getResult().setMessage(e.getMessage());
                    getResult().setSuccess(false);
                } else {
                    throw e;
                }
            }
            returnResult();
        }
        else{
            throw new KDBizException(ResManager.loadKDString("获取执行参数失败。","AsyncEtlTaskOperation_1","epm-epml-formplugin",new Object[0]));
        }
    }

    private void returnResult(){
        Map<String, Object> result = new HashMap<>(16);
        // The result travels as a Base64 string under the key OperationResult, which getOpResult
        // reads back.
        result.put("OperationResult", SerializationUtils.serializeToBase64(getResult()));
        feedbackCustomdata(result);
    }

    protected OperationAgs getOperationAgs(Map<String, Object> reqParams){
        Object param = reqParams.get("operationAgs");
        OperationAgs operationAgs = null;
        if(param instanceof String){
            operationAgs = SerializationUtils.deSerializeFromBase64((String)param);
        }
        // The deserialized arguments may lack a view, so it is recovered from the current session
        // by the pageId passed at job start; if that fails, the view stays null.
        if(operationAgs != null && operationAgs.getFormView() == null){
            String pageId = (String)reqParams.get("pageId");
            if(pageId != null) {
                IFormView formView = SessionManager.getCurrent().getView(pageId);
                if(formView != null){
                    operationAgs.setFormView(formView);
                }
            }
        }
        return operationAgs;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A close without usable result data leaves the state unchanged and shows nothing.
        OperationResult opResult = getOpResult(closedCallBackEvent);
        if(opResult != null){
            opResult.setFormView(closedCallBackEvent.getView());
            setResult(opResult);
            afterExecute();
        }
    }

    //获取操作结果
    protected OperationResult getOpResult(ClosedCallBackEvent closedCallBackEvent){
        OperationResult opResult = null;
        Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
        if(returnData != null) {
            // Unwraps three layers: the taskinfo JSON into TaskInfo, its data string into a map,
            // then the Base64 OperationResult entry. Any missing layer yields null.
            String taskInfoStr = (String)returnData.get("taskinfo");
            if (taskInfoStr != null) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                //缓存信息（map的json格式）中解析指定信息
                String importResultDataMapStr = taskInfo.getData();
                if (importResultDataMapStr != null) {
                    Map<String, Object> dataMap = SerializationUtils.fromJsonString(importResultDataMapStr, Map.class);
                    Object importResultData = dataMap.get("OperationResult");
                    if (importResultData != null) {
                        opResult = SerializationUtils.deSerializeFromBase64((String) importResultData);
                    }
                }
            }

        }
        return opResult;
    }

}
