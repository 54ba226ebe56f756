// Stand-in for the reporting app's service that takes in integrated models (kd.epm.emr): a model pushed to it
// is recorded as bound to one of its models and domains (a row of "emr_integratedmodel" {datamodel, model,
// domain, number, name, design}); a model of it that does not exist (epbs_model) is refused.
package kd.epm.emr;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class IntegratedModelService {

    public EPDMDataResponse<Long> save(Map<String, Object> params) {
        Object model = params.get("model");
        if (!QueryServiceHelper.exists("epbs_model", new QFilter("id", "=", model).toArray())) {
            return EPDMDataResponse.fail(404, "体系" + model + "不存在。");
        }
        MemoryStore.delete("emr_integratedmodel", new QFilter("datamodel", "=", params.get("datamodel")).toArray());
        Map<String, Object> row = new LinkedHashMap<>(params);
        MemoryStore.save("emr_integratedmodel", row);
        HostLog.add("reporting app: integrated model " + params.get("number") + " bound to model " + model);
        return EPDMDataResponse.success((Long) row.get("id"));
    }
}
