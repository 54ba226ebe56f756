/*
 * Shows the request that IscxService builds for a collection task, as JSON in a debug form. After
 * an operation succeeds, the handler reads the task referenced by the "number" field. It picks a
 * flow type from the task's run_type. For the "jsonbtn" operation, it passes the task id and flow
 * type to buildRequest and writes the result, pretty-printed, into the "json" field. Any failure
 * reaches the user as a KDBizException carrying the original message.
 */
package kd.epm.epdm.formplugin.etl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;

public class EtlIscxDebugFormPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult result = args.getOperationResult();
        // A missing result counts as a failure here, so nothing runs when the operation returned
        // no result.
        if (result == null || !result.isSuccess()) {
            return;
        }

        IscxService iscxService = new IscxService();

        DynamicObject obj = (DynamicObject) this.getModel().getValue("number");
        if (null == obj) {
            this.getView().showTipNotification(ResManager.loadKDString("所选的采集任务不存在。", "EtlIscxDebugFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            return;
        }

        long id = obj.getLong("id");

        try {
            // Timer is the default: any run_type other than exactly "manual", including null,
            // builds a timer-table request.
            FlowType flowType = FlowType.TimerTable;
            String runType = obj.getString("run_type");
            if ("manual".equals(runType)) {
                flowType = FlowType.ManualTable;
            }
            // The flow type is worked out for every successful operation, but only "jsonbtn"
            // builds and shows a request.
            if (args.getOperateKey().equals("jsonbtn")) {
                showJson(iscxService.buildRequest(id, flowType));
            }
        } catch (Exception ex) {
            // Every exception in this block, including those from buildRequest, is rethrown as a
            // business exception with only its message kept.
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * Serializes the value with Jackson's default pretty printer and stores the text in the "json"
     * field. updateView then refreshes the form so the new text shows; a serialization error
     * becomes a KDBizException.
     */
    private void showJson(Object value) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String json = mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(value);
            this.getModel().setValue("json", json);
            this.getView().updateView();
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

}
