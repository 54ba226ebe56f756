/*
 * Sends a combined model's design, with the target model, domain and catalog, to the reporting
 * app's IntegratedModelService "save". Only when that call succeeds does it mark the data model
 * deployed and report success on the page.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.common.integratedmode.UiData;

/** Integrated models bound to a model of the reporting app (EMR): the design is pushed to it and the model deployed. */
public class EmrIntegratedModelHelper {

    public static void saveToEmr(IFormView view, UiData data, Long modelId, Long domainId, String catalog, Long dataModelId) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("datamodel", dataModelId);
        params.put("model", modelId);
        params.put("domain", domainId);
        params.put("catalog", catalog);
        params.put("number", data.getNumber());
        params.put("name", data.getName());
        params.put("design", JSONUtils.toString(data));
        // The design travels as the JSON of the whole UiData, under the keys the reporting service
        // reads.
        EPDMDataResponse<Long> response = DispatchServiceHelper.invokeBizService("epm", "emr", "IntegratedModelService", "save", params);
        // On failure the service's message is shown and the model's status stays unchanged.
        if (!response.isSuccess()) {
            view.showErrorNotification(response.getMessage());
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm");
        // With status "deployed", DataQueryIMUtils.isDeploy holds for this model, so queries no
        // longer run its design.
        model.set("status", "deployed");
        SaveServiceHelper.save(new DynamicObject[]{model});
        view.showSuccessNotification(ResManager.loadKDString("部署成功。", "EmrIntegratedModelHelper_1", "epm-epdm-business"));
    }
}
